package cz.nn.common.persistence.remap;

import cz.nn.common.basic.remap.Equator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.persistence.EntityNotFoundException;

/**
 * This util helps with remap entities.
 * Each method is used for other type of field in entity.
 *
 */
public class RemapUtil {

	/**
	 * This method remap one collection to other collection with equator.
	 * The equator parameter should be take values from entities and compare them each other.
	 * It is NOT strict - items of source collection without a match get a new instance in result collection.
	 * If result collection contain items without a match in source collection, they are deleted from result collection.
	 */
	public static <T, R> void remapCollectionNotStrict(Collection<T> fromList, Collection<R> toList, Equator<T, R> equator,
			Supplier<R> newInstanceSupplier, BiConsumer<T, R> remapper) {
		Iterator<R> iterator = toList.iterator();
		while (iterator.hasNext()) {
			R r = iterator.next();
			boolean exists = false;
			for (T t : fromList) {
				if (equator.isEqual(t, r)) {
					exists = true;
					break;
				}
			}
			if (!exists) iterator.remove();
		}
		for (T t : fromList) {
			R r = null;
			for (R r2 : toList) {
				if (equator.isEqual(t, r2)) {
					r = r2;
					break;
				}
			}
			if (r == null) {
				r = newInstanceSupplier.get();
				toList.add(r);	
			}
			remapper.accept(t, r);
		}
	}
	
	/**
	 * This method remap collections from one type to other type.
	 * The remapping is using id values from each entity and compare them each other from
	 * one collection to other collection.
	 * If result collection contain items without a match in source collection, they are deleted from result collection.
	 * If sourceIdMustExist is set, a source entity with id and no matching destination entity
	 * causes EntityNotFoundException, otherwise a new entity is created.
	 */
	public static <T, R> void remapCollection(Collection<T> fromCollection, Collection<R> toCollection, 
			Function<T, Object> sourceIdObject, Function<R, Object> destinationIdObject, 
            Supplier<R> newInstanceSupplier, BiConsumer<T, R> remapper, boolean sourceIdMustExist) {
		Iterator<R> iterator = toCollection.iterator();
		while (iterator.hasNext()) {
			R r = iterator.next();
			boolean exists = false;
			for (T t : fromCollection) {
				Object sourceId = sourceIdObject.apply(t);
				if (sourceId == null) continue;
				Object destinationId = destinationIdObject.apply(r);
				if (sourceId.equals(destinationId)) {
					exists = true;
					break;
				}
			}
			if (!exists) iterator.remove();
		}
		for (T t : fromCollection) {
			R r = null;
			for (R r2 : toCollection) {
				Object sourceId = sourceIdObject.apply(t);
				if (sourceId == null) continue;
				Object destinationId = destinationIdObject.apply(r2);
				if (sourceId.equals(destinationId)) {
					r = r2;
					break;
				}
			}
			if (r == null) {
				Object sourceId = sourceIdObject.apply(t);
				if (sourceIdMustExist && sourceId != null) {
					throw new EntityNotFoundException("Not found destination entity for " + t.getClass() + " with id " + sourceId);
				}
				r = newInstanceSupplier.get();
				toCollection.add(r);	
			}
			remapper.accept(t, r);
		}
	}

	/**
	 * This method remap collections from one type to other type.
	 * It is strict - each entity with id in fromCollection must have his addressed entity in toCollection,
	 * otherwise is thrown EntityNotFoundException exception.
	 * The remapping is using id values from each entity and compare them each other from
	 * one collection to other collection.
	 */
    public static <T, R> void remapCollectionToExisting(Collection<T> fromCollection, Collection<R> toCollection, 
    		Function<T, Object> sourceIdObject, Function<R, Object> destinationIdObject,  
            Supplier<R> newInstanceSupplier, BiConsumer<T, R> remapper) {
    	remapCollection(fromCollection, toCollection, sourceIdObject, destinationIdObject, newInstanceSupplier, remapper, true);    	
    }
    
	/**
	 * This method remap collections from one type to other type.
	 * It is NOT strict - each entity in fromCollection can have his addressed entity in toCollection,
	 * otherwise is created new entity in toCollection.
	 * The remapping is using id values from each entity and compare them each other from
	 * one collection to other collection.
	 */
    public static <T, R> void remapCollectionNotStrict(Collection<T> fromCollection, Collection<R> toCollection, 
    		Function<T, Object> sourceIdObject, Function<R, Object> destinationIdObject,  
            Supplier<R> newInstanceSupplier, BiConsumer<T, R> remapper) {
    	remapCollection(fromCollection, toCollection, sourceIdObject, destinationIdObject, newInstanceSupplier, remapper, false);    	
    }

    /**
     * This method remap collection from one type to other type.
     * Everything is create as new entity in destination collection.
	 */
    public static <T, R> List<R> remapCollectionToNew(Collection<T> fromCollection, Supplier<R> newInstanceSupplier, BiConsumer<T, R> remapper) {
    	List<R> resultList = new ArrayList<>();
		for (T t : fromCollection) {
			R r = newInstanceSupplier.get();
			remapper.accept(t, r);
			resultList.add(r);
    	}
    	return resultList;
    }
    
    /**
     * This method remap collection from one type to other type.
     * Everything is create as new entity and added to resultList.
     */
    public static <T, R> void remapCollectionToNew(Collection<T> fromCollection, List<R> resultList, Supplier<R> newInstanceSupplier, BiConsumer<T, R> remapper) {
		for (T t : fromCollection) {
			R r = newInstanceSupplier.get();
			remapper.accept(t, r);
			resultList.add(r);
    	}
    }    
    
    /**
     * This method remap collection from one type to other type.
     * Everything is create as new entity in destination collection.
     */
    public static <T, R> List<R> remapCollectionToNew(Collection<T> fromCollection, Function<T, R> remapper) {
    	ArrayList<R> resultList = new ArrayList<>();
		for (T t : fromCollection) {
			resultList.add(remapper.apply(t));
    	}
    	return resultList;
    }    
}
