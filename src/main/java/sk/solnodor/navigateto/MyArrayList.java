/*
 * Extends ArrayList with a dirty flag that every mutating method here sets, a size limit applied
 * when prepending or setting the limit, and a name and LimitAdapter that are not serialized. Its
 * id-based methods assume each element is a HashMap<String,String> with an "id" key and match
 * elements by that value rather than by equals.
 */
package sk.solnodor.navigateto;

import java.util.ArrayList;
import java.util.HashMap;

public class MyArrayList<E> extends ArrayList<E> {
	private static final long serialVersionUID = -6726747854059380784L;
	/**
	 * Starts true and is set by every mutation here, but this class never clears it.
	 */
	public transient boolean dirty = true;
	private transient LimitAdapter adapter;
	private transient int limit = 0;
	public transient String name = "";
	
	/**
	 * Copies only the attributes, not the elements, and shares the same adapter reference.
	 */
	public void copyAttributes(MyArrayList<E> ml) {
		dirty = ml.dirty;
		limit = ml.limit;
		name = ml.name;
		adapter = ml.adapter;
	}
	@Override
	public boolean add(E object) {
		dirty = true;
		return super.add(object);
	}
	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object obj) {
		// Removes the first element whose "id" matches, so a different map with the same id also
		// counts as a match.
		HashMap<String, String> object = (HashMap<String, String>)obj;
		String oid = object.get("id");
		
		int remove_index = findObjectById(oid);
		
		if(remove_index!=-1) {
			dirty = true;
			super.remove(remove_index);
		
			return true;
		}
		return false;
	}
	@Override
	public void clear() {
		dirty = true;
		super.clear();
	}
	
	public void replace(int index, E object) {
		dirty = true;
		super.remove(index);
		super.add(index, object);
	}
	public void replaceById(String id, E object) {
		int oldindex = findObjectById(id);
		if(oldindex != -1) {
			replace(oldindex, object);
		}
	}
	public void prepend(E object) {
		dirty = true;

		// Moves an existing item with the same id to the front; a new item at the limit evicts the
		// last one. Example: limit 3 with [a,b,c]: prepend d gives [d,a,b], and prepend b gives
		// [b,a,c].
		boolean rem = remove(object);
		if(limit > 0) {
			if(size()>=limit && !rem) {
				super.remove(size()-1);
			}
		}
		super.add(0, object);
	}
	
	public void setLimit(int n) {
		limit = n;
		// setLimit(0) empties the list, even though a limit of 0 means no cap in prepend.
		if(size()>limit) {
			dirty = true;
		}
		while(size()>limit) {
			super.remove(size()-1);
		}
	}

	public void setAdapter(LimitAdapter adapter) {
		this.adapter = adapter;
	}
	public LimitAdapter getAdapter() {
		return this.adapter;
	}
	
	@SuppressWarnings("unchecked")
	private int findObjectById(String id) {
		for(int i=0; i<size(); i++) {
			HashMap<String, String> x = (HashMap<String, String>)super.get(i);
			String oid = x.get("id");
			// An element without an "id" makes oid null, and this call then throws.
			if(oid.equals(id)) {
				return i;
			}
		}
		return -1;
	}

}
