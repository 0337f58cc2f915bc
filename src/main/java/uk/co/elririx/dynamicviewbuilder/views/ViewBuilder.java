/*
 * Base for fluent builders that hold the activity, element id and container view shared by every
 * element, plus an optional vertical margin, and hand them to create.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.view.View;

public abstract class ViewBuilder<T>
{
    protected Activity activity;
    protected int id;
    protected View containerView;

    protected Integer verticalMargin;

    public ViewBuilder(Activity activity, int id, View containerView)
    {
        this.activity = activity;
        this.id = id;
        this.containerView = containerView;
    }

    protected void _setVerticalMargin(Integer verticalMargin)
    {
        // Null or negative margins are ignored, leaving the last accepted value in place, which
        // starts as null.
        if (verticalMargin != null && verticalMargin >= 0)
        {
            this.verticalMargin = verticalMargin;
        }
    }

    abstract public T create();
}
