/*
 * Configurable attribute of a menu item whose cardinality bounds decide whether a choice is
 * required, single or multiple, with lookup of its values by code.
 */
package io.dalvimex.snappy.client.model.menu;

public class MenuAttribute {

	public String code;
	public String name;
	public String description;
	public int minCardinality;
	public int maxCardinality; 
	public MenuAttributeValue[] values;
    public boolean priceable;
	
	public boolean isMandatory() {
		return this.minCardinality >= 1;
	}

	public boolean isSelectExactlyOne() {
		return this.minCardinality == 1 && this.maxCardinality == 1;
	}

	/**
	 * A max of 0 also counts as multiple here.
	 */
	public boolean isMultiple() {
		return this.maxCardinality != 1;
	}
	
	public MenuAttributeValue getAttributeValueByCode(String code) {
		
		if (code == null) {
			return null;
		}
		
		if (this.values != null) {
			
			for (MenuAttributeValue value: this.values) {
				if (code.equals(value.code) ){
					return value;
				}
			}
		}
		
		return null;
	}
}
