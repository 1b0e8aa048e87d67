package unnamed;

import java.util.Vector;

public final class Category {

	
	/**
	 * Name of the category.
	 */
	public String name;

	/**
	 * The index number of the category.
	 */
	public int index;
	
	/**
	 * The children categories.
	 */
	public Vector children;
	
	/**
	 * The parent index.
	 */
	public int parentIndex;
	
	/**
	 * Item list.
	 */
	public Vector items;
	
	/**
	 * Create an empty category.
	 * @param name
	 * Name of the category.
	 */
	public Category( String name ) {
		// Both indices stay at -1 until they are set.
		this.index = -1;
		// Both vectors start empty and grow by one slot at a time.
		this.children = new Vector( 0, 1 ) ;
		this.parentIndex = -1;
		this.items = new Vector( 0, 1 );		
		this.name = name;
	}

}
