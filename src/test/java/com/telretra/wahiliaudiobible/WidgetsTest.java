/*
 * Robolectric tests, run on the JVM, for the app's custom views and its Glide setup. Each test
 * builds its own Activity, so no state carries between tests. The AspectRatioImageView checks all
 * use a 200 by 100 bitmap, so every expected size follows from its 2:1 ratio.
 */
package com.telretra.wahiliaudiobible;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setup() drives the activity to resumed, so views added to its content view get attached
        // to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Attaching first matters: the assertion below shows the adapter survives while attached,
        // so its later loss is due to detach alone.
        root.addView(list);
        assertNotNull(list.getAdapter());

        // Removal detaches the list from the window, which is the moment the adapter is expected
        // to go.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    /**
     * Builds a view with only the adjust attribute and measures it with no parent, so nothing but
     * the drawable and the specs sets the size.
     */
    private static AspectRatioImageView measure(String adjust, int widthSpec, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int atMost1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        // Width is exactly 300, so height is derived from the 2:1 drawable: 300 / 2 = 150.
        AspectRatioImageView height = measure("height", exactly300, atMost1000);
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        // Height is exactly 300, so width becomes 300 * 2 = 600, which stays within the 1000
        // limit.
        AspectRatioImageView width = measure("width", atMost1000, exactly300);
        assertEquals(600, width.getMeasuredWidth());
        assertEquals(300, width.getMeasuredHeight());

        // With both flags and both sides exact, the width is kept and the height still comes out
        // as 150, not the exact 300.
        AspectRatioImageView both = measure("height|width", exactly300, exactly300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // An ancestor id that no ancestor carries: the walk ends at the window, with no cap.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView uncapped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").addAttribute(R.attr.parentId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        uncapped.setImageDrawable(height.getDrawable());
        // As the content view it gains ancestors up to the window, which the parent-id search
        // walks.
        activity.setContentView(uncapped);
        uncapped.measure(exactly300, atMost1000);
        // Same 150 as the plain height case, so the 0.5 width ratio leaves the result unchanged
        // when no ancestor matches.
        assertEquals(150, uncapped.getMeasuredHeight());
    }

    @Test
    public void glideStartedInTheAppDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is read by name, so if Glide has no such field, getDeclaredField throws
        // NoSuchFieldException and the test errors.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
