/*
 * Holds the photo metadata for one photo question in a set, which keeps no two equal elements.
 * CreateFrom turns a stored answer in any form into a collection. Entries are looked up by photo
 * id, either as a UUID or, for strings that are not UUIDs, by a loose match.
 * syncWithRepositoryPhotoIds trims the set to photos that still exist and reports which ones lack
 * metadata.
 */
package uk.co.elririx.smartforms.containers;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import uk.co.elririx.smartforms.model.PhotoMetaData;
import uk.co.elririx.smartforms.model.SmartFormRetention;

public class PhotoMetaDataCollection implements Serializable{

    HashSet<PhotoMetaData> collection = new HashSet<>();

    /**
     * Null gives an empty collection, a SmartFormRetention is unwrapped to its Value, and an
     * existing collection is returned as it is. Anything else is serialized to JSON and parsed
     * back as this class; any failure gives an empty collection.
     */
    public static PhotoMetaDataCollection CreateFrom(Object input){
        if (input == null) {
            return new PhotoMetaDataCollection();
        }

        if (input instanceof SmartFormRetention) {
            SmartFormRetention wrapper = (SmartFormRetention) input;
            return PhotoMetaDataCollection.CreateFrom(wrapper.Value);
        }

        try {
            if (input instanceof PhotoMetaDataCollection) {
                return (PhotoMetaDataCollection) input;
            }
            else {
                return new Gson().fromJson(new Gson().toJson(input), PhotoMetaDataCollection.class);
            }
        }
        catch (Exception e) {
            return new PhotoMetaDataCollection();
        }
    }

    /**
     * Removing first lets the new element replace an equal one already held, since HashSet.add
     * keeps the existing element on a duplicate.
     */
    public void add(PhotoMetaData photoData){
        collection.remove(photoData);
        collection.add(photoData);
    }

    public void remove(UUID photoID) {
        PhotoMetaData forId = getForId(photoID);
        if(forId != null) {
            collection.remove(forId);
        }
    }

    public int count(){
        return collection.size();
    }


    /**
     * Removes photo meta data from collection that is not present in photoIds.
     * Returns photoIds that has no associated meta data.
     */
    public ArrayList<String> syncWithRepositoryPhotoIds(ArrayList<String> photoIds) {

        // Items are gathered first and removed afterwards, because removing from the set while
        // iterating over it would throw ConcurrentModificationException. Example: with metadata
        // for A and B and photoIds [A, C], B is removed and [C] is returned.
        ArrayList<PhotoMetaData> toRemove = new ArrayList<>();
        ArrayList<String> toReturn = new ArrayList<>();

        for(PhotoMetaData item : collection) {
            boolean found = false;

            for (String photoId : photoIds) {
                if (item.idIsLike(photoId)) {
                    found = true;
                }
            }

            if(!found) {
                toRemove.add(item);
            }
        }

        for(PhotoMetaData item : toRemove) {
            collection.remove(item);
        }

        for(String id : photoIds) {
            PhotoMetaData forId = getForId(id);
            if(forId == null) {
                toReturn.add(id);
            }
        }

        return toReturn;
    }

    /**
     * Null or empty ids match nothing; a valid UUID string is matched exactly, and any other
     * string goes to the first entry whose id is like it.
     */
    private PhotoMetaData getForId(String photoId) {
        if(photoId == null || photoId.isEmpty()) {
            return null;
        }


        try {
            UUID uuid = UUID.fromString(photoId);
            return getForId(uuid);
        } catch (IllegalArgumentException e) {
            // not a UUID, fall back to a loose id comparison
            for(PhotoMetaData data : collection) {
                if(data.idIsLike(photoId)) {
                    return data;
                }
            }
        }


        return null;
    }

    private PhotoMetaData getForId(UUID id) {
        for(PhotoMetaData item : collection) {
            if(item.idIs(id)) {
                return item;
            }
        }
        return null;
    }
}
