/*
 * Feeds a RecyclerView with warning icons, capped at three rows, and shows a popup bubble with a
 * warning's description when its icon is tapped. Each bind sets the row's image and a click
 * listener, and each tap builds a fresh WarningPopup anchored to the tapped view. The popup is an
 * inner class so it can inflate its bubble with the adapter's context.
 */
package com.brivirex.calnemex.ui.preflight.hazards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnemex.R;
import com.brivirex.skywatchutils.DebugLog;

import java.util.ArrayList;

public class WarningAdapter
    extends RecyclerView.Adapter<WarningAdapter.ViewHolder>
{
    private static final String TAG = "WarningAdapter";

    private static final int MAX_WARNINGS_SHOWN = 3;

    private Context mContext;
    private ArrayList<WarningIcon> mWarningIcons;

    public WarningAdapter(ArrayList<WarningIcon> warningIcons, Context context)
    {
        mContext = context;
        mWarningIcons = warningIcons;
    }

    /**
     * Stores the passed list itself and redraws every row, so later changes to that list show only
     * after another notify call.
     */
    public void setData(ArrayList<WarningIcon> newList)
    {
        mWarningIcons = newList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.warning_image, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Captured as final so the listener below can use it; each bind replaces the holder's
        // previous listener, so a recycled row never opens an old item's text.
        final WarningIcon currentIcon = mWarningIcons.get(position);
        holder.mImageView.setImageDrawable(currentIcon.getDrawable());

        holder.mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                WarningPopup newPopup = new WarningPopup(v, currentIcon.getDescription());
                newPopup.show();
            }
        });

        DebugLog.write(TAG, "on bind view, position " + position);
        DebugLog.write(TAG, "warning is - " + mWarningIcons.get(position).getDescription());
    }

    @Override
    public int getItemCount()
    {
        DebugLog.write(TAG, "item count is " + mWarningIcons.size());
        // With five icons this reports 3, so positions 3 and 4 are never bound; with two icons it
        // reports 2.
        if (mWarningIcons.size() > MAX_WARNINGS_SHOWN)
            // Limit the number of warnings shown so that they don't take up too much space in
            // the recyclerview
            return MAX_WARNINGS_SHOWN;
        return mWarningIcons.size();
    }

    // Holds the view for each image
    public static class ViewHolder
        extends RecyclerView.ViewHolder
    {
        public ImageView mImageView;

        public ViewHolder(View view)
        {
            super(view);
            mImageView = view.findViewById(R.id.warning_image_rec);
        }
    }

    /**
     * Wraps a PopupWindow showing one warning's text; a new instance is made per tap and it
     * dismisses itself on an outside touch.
     */
    public class WarningPopup
        implements View.OnTouchListener
    {
        private View triggerView;
        private PopupWindow window;
        protected final WindowManager windowManager;

        public WarningPopup(View triggerView, String bubble_text)
        {
            this.triggerView = triggerView;
            window = new PopupWindow(triggerView.getContext());
            // Routing touches through onTouch lets the popup see the ACTION_OUTSIDE events that
            // setOutsideTouchable below enables.
            window.setTouchInterceptor(this);

            windowManager = (WindowManager)triggerView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View textBubble = inflater.inflate(R.layout.warning_bubble, null, false);
            TextView text = textBubble.findViewById(R.id.warning_bubble_text);
            text.setText(bubble_text);

            window.setContentView(textBubble);
            window.setTouchable(true);
            window.setFocusable(true);
            window.setOutsideTouchable(true);
            window.setBackgroundDrawable(null);
        }

        public boolean onTouch(View v, MotionEvent event)
        {
            // Returns true only for outside touches, consuming them after dismissing; other
            // touches fall through to the window's normal handling.
            if (MotionEvent.ACTION_OUTSIDE == event.getAction())
            {
                window.dismiss();
                return true;
            }

            return false;
        }

        public void show()
        {
            int[] location = new int[2];

            this.triggerView.getLocationOnScreen(location);
            // With gravity 0, x is the trigger's horizontal centre and y is one trigger height
            // above its top, e.g. a 40x40 view at (100, 500) puts the popup at (120, 460).
            window.showAtLocation(this.triggerView, 0,
                location[0] + this.triggerView.getWidth() / 2,
                location[1] - this.triggerView.getHeight());
        }
    }
}
