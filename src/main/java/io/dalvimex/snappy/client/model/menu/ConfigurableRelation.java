package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.List;

/**
 * Product group relationship
 * 
 *
 */

public interface ConfigurableRelation {

	/**
	 * Min quantity specified  
	 * 
	 * @return
	 */
	public int getMinCardinality() ;
 
	/**
	 * Max quantity specified 
	 * 
	 * @return
	 */
	public int getMaxCardinality() ;
	
	/**
	 * name for relation 
	 * @param locale
	 * @return
	 */
	public String getName(String locale);
	
	/**
	 *  Member Product codes
	 *  
	 * @param storeRest
	 * @return
	 */
	public List<String> getItemCodes(StoreREST storeRest);
	
	/**
	 * description for relation
	 * 
	 * @param locale
	 * @return
	 */
	public String getDescription(String locale);
	
	/**
	 * Configurable price for Group of item type
	 * 
	 * @return
	 */
	public double getPrice();
	/**
	 * Tells whether getPrice carries a configured price, so that a price of zero can differ from
	 * no price.
	 */
	public boolean hasPrice();
	
	/**
	 * Type of the relation
	 * @return
	 * {@link io.dalvimex.snappy.client.model.menu.RelationType}
	 */
	public RelationType getType();
	/**
	 * Code of the relation itself, not of its member items.
	 */
	public String getCode();
}
