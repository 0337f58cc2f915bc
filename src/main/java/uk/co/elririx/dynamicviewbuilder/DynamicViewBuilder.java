/*
 * Keeps an ordered list of DynamicView items, each with a distinct id, and puts their container
 * views into a parent ViewGroup in list order when renderView is called. Insert and move calls
 * only change the list, so renderView must run again to show a new order. Each added item gets
 * this builder as its StartIntentListener: when an item builds an Intent, onIntentCreated records
 * its id in itemIdForResult and starts the activity, and onActivityResult later hands the result
 * to that item. saveInstanceState and restoreInstanceState carry that id and each item's own state
 * across activity recreation.
 */
package uk.co.elririx.dynamicviewbuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.DynamicViewBuilderLog;
import uk.co.elririx.dynamicviewbuilder.interfaces.StartIntentListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

public class DynamicViewBuilder implements StartIntentListener, ActivityResultListener {
    private final static String TAG = "DynamicViewBuilder";
    private DynamicViewBuilderLog log = DynamicViewBuilderLog.Instance.getInstance();

    protected boolean debug;
    protected Activity activity;
    protected LayoutInflater layoutInflater;
    private List<DynamicView> items;
    protected int intentRequestCode;

    /**
     * Id of the item whose started activity is awaiting a result; null until an intent is launched
     * or state is restored.
     */
    protected Integer itemIdForResult;

    private String getLogTAG() {
        if(debug) {
            // get the calling class method we want to log
            Throwable throwable = new Throwable();
            throwable.fillInStackTrace();
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            // Index 0 is getLogTAG itself, so index 1 is the method that called it; e.g. a call
            // from addItemAt yields the class name, ".addItemAt:" and the caller's line number.
            return stackTrace[1].getClassName()+"."+stackTrace[1].getMethodName() + ":" + stackTrace[1].getLineNumber();
        }
        else {
            return TAG;
        }
    }

    public DynamicViewBuilder(@NonNull Activity activity,
                              int intentRequestCode,
                              boolean debug) {

        // debug has not been assigned yet, so this first message always uses the plain TAG.
        Log.v(getLogTAG(), "Constructing");

        // The annotation is not enforced at run time, so a null activity is rejected here, after
        // the log line.
        if(activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }

        this.activity = activity;
        this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
        this.intentRequestCode = intentRequestCode;
        this.itemIdForResult = null;
        this.debug = debug;
    }

    public void reset() {
        Log.v(getLogTAG(), "Resetting");
        deleteAllItems();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean contains(DynamicView dynamicView) {
        Log.v(getLogTAG(), String.format("Checking if item %s exists", dynamicView));
        return dynamicView != null && items.contains(dynamicView);
    }

    public boolean contains(int dynamicViewId) {
        Log.v(getLogTAG(), String.format("Checking if item %d exists", dynamicViewId));
        DynamicView item = getItem(dynamicViewId);
        // getItem only returns listed items, so this is true exactly when some item has the id.
        return item != null && contains(item);
    }

    public int getIntentRequestCode() {
        return intentRequestCode;
    }

    public List<DynamicView> getItems() {
        return this.items;
    }

    public DynamicView getItem(int dynamicViewId) {

        Log.v(getLogTAG(), String.format("Getting item: %d", dynamicViewId));

        for (DynamicView item : items) {
            if (item.getId() == dynamicViewId) {
                return item;
            }
        }

        Log.v(getLogTAG(), String.format("Item %d not found", dynamicViewId));

        return null;
    }

    public <T extends DynamicView> T getItem(Class<T> type, int id) throws ClassCastException {

        Log.v(getLogTAG(), String.format("Getting item: %d as type %s", id, type.getSimpleName()));
        DynamicView item = getItem(id);
        if(item != null) {
            // Tests the runtime class, so a subclass of type is accepted; the cast below is
            // unchecked, so this test is what makes the returned item a T.
            if(!type.isAssignableFrom(item.getClass())) {
                String msg = String.format(Locale.getDefault(), "Item %d or type %s not castable to %s",
                        id,
                        item.getClass().getSimpleName(),
                        type.getSimpleName());

                Log.e(getLogTAG(), msg);
                throw new ClassCastException(msg);
            }
            return (T) item;
        }
        else {
            Log.v(getLogTAG(), String.format("Item %d not found", id));
            return null;
        }
    }

    public void addItem(DynamicView item) {
        addItem(item, View.VISIBLE);
    }

    public void addItem(DynamicView item, int visibility) {
        addItemAt(item, items.size(), visibility);
    }

    public void addItemAt(DynamicView dynamicView, int index, int visibility) {
        if(dynamicView == null) {
            throw new IllegalArgumentException("dynamicView must not be null");
        }

        Log.v(getLogTAG(), String.format("Adding item %d at index %d, visible %d", dynamicView.getId(), index, visibility));

        // Ids must be unique in the list: the same id at another index throws, and the same id
        // already at the requested index is ignored even if dynamicView is a different object.
        // E.g. with ids [1, 2], adding a view with id 2 at index 1 returns quietly, while at index
        // 0 it throws.
        DynamicView existingItem = getItem(dynamicView.getId());
        if(existingItem != null) {
            if(items.indexOf(existingItem) != index) {
                throw new IllegalArgumentException(String.format("item id %d already used", dynamicView.getId()));
            }
            else {
                Log.w(getLogTAG(), "Item already exists at this position. Not adding");
                return;
            }
        }

        // An index below 0 or above the size makes ArrayList throw IndexOutOfBoundsException.
        items.add(index, dynamicView);

        // Runs after insertion because setVisibility finds the item by id in the list.
        if(visibility != View.VISIBLE) {
            setVisibility(dynamicView.getId(), visibility);
        }
        // Routes the item's intent launches to onIntentCreated on this builder.
        dynamicView.setStartIntentListener(this);
    }

    public void addItemAfter(DynamicView after, DynamicView dynamicView) {
        if(dynamicView == null) {
            throw new IllegalArgumentException("dynamicView must not be null");
        }

        Log.v(getLogTAG(), String.format("Adding item %d after %s", dynamicView.getId(), after == null ? null : after.getId()));

        // indexOf gives -1 when after is null or not listed, so the item goes first; e.g. after at
        // index 4 of 5 items gives index 5, the end.
        int index = Math.min(items.size(), items.indexOf(after)+1);

        addItemAt(dynamicView, index, View.VISIBLE);
    }

    public void addItemAfter(int afterId, DynamicView dynamicView) {
        if(dynamicView == null) {
            throw new IllegalArgumentException("dynamicView must not be null");
        }

        DynamicView after = getItem(afterId);
        addItemAfter(after, dynamicView);
    }

    public void addItemBefore(DynamicView before, DynamicView dynamicView) {
        if(dynamicView == null) {
            throw new IllegalArgumentException("dynamicView must not be null");
        }

        Log.v(getLogTAG(), String.format("Adding item %d before %s", dynamicView.getId(), before == null ? null : before.getId()));

        // A null or unlisted before gives -1, raised to 0, so the item also goes first.
        int index = Math.max(0, items.indexOf(before));

        addItemAt(dynamicView, index, View.VISIBLE);
    }

    public void addItemBefore(int beforeId, DynamicView dynamicView) {
        if(dynamicView == null) {
            throw new IllegalArgumentException("dynamicView must not be null");
        }

        DynamicView before = getItem(beforeId);
        addItemBefore(before, dynamicView);
    }

    public void moveItemAfter(DynamicView after, DynamicView dynamicView) {
        if(dynamicView == null) {
            throw new IllegalArgumentException("dynamicView must not be null");
        }
        if(after == null) {
            throw new IllegalArgumentException("after must not be null");
        }

        Log.v(getLogTAG(), String.format("Moving item %d after %d", dynamicView.getId(), after.getId()));

        // Inserts straight into the list, so the duplicate-id check in addItemAt does not run
        // here; an item already listed leaves its old place first.
        items.remove(dynamicView);
        // Computed after the removal so the old position does not shift it; e.g. moving X after A
        // in [X, A, B] removes X, finds A at 0 and gives [A, X, B].
        int index = Math.min(items.size(), items.indexOf(after)+1);
        items.add(index, dynamicView);
    }

    public void moveItemAfter(int afterId, DynamicView dynamicView) {
        if(dynamicView == null) {
            throw new IllegalArgumentException("dynamicView must not be null");
        }
        // getItem returns null for an unknown id, which the overload then rejects with
        // IllegalArgumentException.
        DynamicView after = getItem(afterId);
        moveItemAfter(after, dynamicView);
    }

    public void deleteItem(int id) {
        Log.v(getLogTAG(), String.format("Deleting item: %d", id));
        DynamicView item = getItem(id);
        if(item == null) {
            // An unknown id is ignored, unlike a null item in the overload, which throws.
            return;
        }
        deleteItem(item);
    }

    public void deleteItem(DynamicView item) {
        Log.v(getLogTAG(), String.format("Deleting item: %s", item));

        if(item == null) {
            throw new IllegalArgumentException("item must not be null");
        }

        // if we have a parent, call removeView() on it, first
        ViewParent parent = item.getContainerView().getParent();
        // The view is detached even when the item is not in the list; the parent is cast to
        // ViewGroup for removeView.
        if(parent != null) {
            ((ViewGroup) parent).removeView(item.getContainerView());
        }

        // remove from items list
        int index = items.indexOf(item);
        // onRemoved is called only for listed items, and before they leave the list.
        if(index != -1) {
            item.onRemoved();
            items.remove(index);
        }
    }

    public void deleteAllItems() {
        Log.v(getLogTAG(), "Deleting all items");

        // The iterator's remove lets the list shrink during the loop; null entries are skipped and
        // stay in the list.
        Iterator<DynamicView> it = items.iterator();
        while(it.hasNext()) {
            DynamicView item = it.next();
            if(item == null) {
                continue;
            }
            // A container with no parent makes this throw; that is logged at debug level and the
            // item is still notified and removed.
            try {
                ((ViewGroup) item.getContainerView().getParent()).removeView(item.getContainerView());
            }
            catch(Exception ex) {
                Log.d(getLogTAG(), String.format("Unable to remove view %d", item.getId()), ex);
            }
            item.onRemoved();
            it.remove();
        }
    }

    public void renderView(ViewGroup parent) {
        Log.v(getLogTAG(), "Rendering view");

        if(parent == null) {
            throw new IllegalArgumentException("parent must not be null");
        }

        try {
            // AdapterView subclasses throw UnsupportedOperationException from removeAllViews and
            // addView, so both calls are guarded and such a parent gets no children here.
            parent.removeAllViews();
        }
        catch (UnsupportedOperationException ex) {
            Log.v(getLogTAG(), "If AdapterView this is likely expected", ex);
        }

        for (DynamicView item : items) {
            // A view can have only one parent, so each container is detached from wherever it was
            // before being added.
            if(item.getContainerView().getParent() != null) {
                ((ViewGroup) item.getContainerView().getParent()).removeView(item.getContainerView());
            }

            try {
                parent.addView(item.getContainerView());
            }
            catch (UnsupportedOperationException ex) {
                // this might be because the parent is an AdapterView
            }
        }
    }

    public DynamicView scrollToFirstError(ScrollView scrollView, Runnable onScrollComplete) {
        DynamicView firstErrorDynamicView = null;
        List<DynamicView> views = getItems();
        for(DynamicView dynamicView : views) {
            // The first item in list order that supports errors and has one is chosen.
            if(dynamicView.setErrorSupported() && dynamicView.getError() != null) {
                firstErrorDynamicView = dynamicView;
                // Posted to the ScrollView so the scroll runs later on the UI thread; the item is
                // returned at once, and onScrollComplete runs straight after smoothScrollTo is
                // called rather than when the animation ends.
                scrollView.post(() -> {
                    scrollView.smoothScrollTo(0, dynamicView.getContainerView().getTop());
                    if(onScrollComplete != null) {
                        onScrollComplete.run();
                    }
                });
                break;
            }
        }
        // null when no item has an error; nothing is posted then.
        return firstErrorDynamicView;
    }

    public void setVisibility(int dynamicViewId, int visibility) {

        DynamicView item = getItem(dynamicViewId);
        if(item != null) {
            if(item.getContainerView().getVisibility() != visibility) {
                item.setVisibility(visibility, false);
            }
        }
        else {
            Log.v(getLogTAG(), String.format("Item %d not found, can't set visibility", dynamicViewId));
        }
    }

    public void saveInstanceState(Bundle instanceState) {
        if(instanceState != null) {
            if(itemIdForResult != null) {
                // Saving the pending id lets a result that arrives after the activity is recreated
                // still reach the item that started it.
                instanceState.putInt("dvb_result_item_id", itemIdForResult);
            }

            if(items != null) {
                for (DynamicView item : items) {
                    item.saveInstanceState(instanceState);
                }
            }
        }
    }

    public void restoreInstanceState(Bundle instanceState) {
        if(instanceState != null) {
            if(instanceState.containsKey("dvb_result_item_id")) {
                itemIdForResult = instanceState.getInt("dvb_result_item_id");
            }

            if(items != null) {
                // Only items already added at this point receive their state, so items must be
                // rebuilt before this call.
                for (DynamicView item : items) {
                    item.restoreInstanceState(instanceState);
                }
            }
        }
    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug(getLogTAG(), String.format("Got activity result %d for request %d", resultCode, requestCode));

        boolean handled = false;
        // itemIdForResult stays null until onIntentCreated or restoreInstanceState sets it.
        DynamicView item = itemIdForResult == null ? null : getItem(itemIdForResult);
        if(item == null) {
            log.debug(getLogTAG(), String.format("Item %d doesn't exist. Unable to handle result", itemIdForResult));
        }
        else {
            // The request code is not compared here; the item's own onActivityResult decides.
            // itemIdForResult is not cleared, so later results go to the same item.
            handled = item.onActivityResult(requestCode, resultCode, data);
        }

        return handled;
    }

    @Override
    public void onIntentCreated(int id, Intent intent) {
        log.debug(getLogTAG(), String.format("Intent created for item %d. Starting.", id));
        // Recorded before the launch so onActivityResult can find the item; it is set even when
        // the activity is finishing and nothing starts.
        itemIdForResult = id;
        if(!activity.isFinishing()) {
            // Every item shares the builder's single intentRequestCode.
            activity.startActivityForResult(intent, intentRequestCode);
        }
    }
}
