/*
 * Plain data holder that implements ConfigurableRelation by returning its public fields unchanged;
 * the locale and store arguments are ignored, so every caller gets the same name, description and
 * codes.
 */
package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemRelation implements ConfigurableRelation {

	public String code;
	public String description;
	public int minCardinality;
	public int maxCardinality;
	public String name;
	public double price;
	/**
	 * price is only meaningful when this flag is true, and it stays false unless set.
	 */
	public boolean hasPrice = false;
	public String[] menuItemCodes;
	
	public RelationType type = RelationType.Scope ;

    @Override
    public int getMinCardinality() {
        return this.minCardinality;
    }

    @Override
    public int getMaxCardinality() {
        return this.maxCardinality ;
    }

    @Override
    public String getName(String locale) {
        return this.name;
    }

    /**
     * Builds a new list on each call from menuItemCodes, so callers can modify it without touching
     * the array; a null array yields an empty list, never null.
     */
    @Override
    public List<String> getItemCodes(StoreREST storeRest) {
        List<String> productCodes = new ArrayList<String>();
        if (this.menuItemCodes != null) {
        	Collections.addAll(productCodes, this.menuItemCodes);
        }
        
        return productCodes;
    }

    @Override
    public String getDescription(String locale) {
        return this.description;
    }

    @Override
    public double getPrice() {
        return this.price;
    }

    @Override
    public boolean hasPrice() {
        return this.hasPrice;
    }

    @Override
    public RelationType getType() {
        return this.type;
    }

	@Override
	public String getCode() {
		return this.code;
	}
}
