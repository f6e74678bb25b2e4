/*
 * Measures AspectRatioImageView instances built from Robolectric attribute sets and a
 * ShapeDrawable of fixed intrinsic size. It checks how aspectFlags pick which side follows the
 * image ratio, and how parentView with widthRatio caps the width against a named ancestor.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The four cases that the view's comments give. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Never set up; it only serves as the context for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(AttributeSet attrs, int imageWidth, int imageHeight) {
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A ShapeDrawable gives the view an intrinsic size without any bitmap.
        final ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        return view;
    }

    private static AttributeSet flags(String flags) {
        // Attributes are given as the strings a layout XML would hold.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresFromTheImageAspectRatio() {
        // Flags 3 with a 2:1 image in 300 by 300: the width stays 300 and the height becomes 300 *
        // 100 / 200 = 150.
        final AspectRatioImageView fit = view(flags("3"), 200, 100);
        fit.measure(exactly(300), exactly(300));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());

        // Flag 1 gives the height from the width: 200 * 300 / 400 = 150.
        final AspectRatioImageView heightFromWidth = view(flags("1"), 400, 300);
        heightFromWidth.measure(exactly(200), exactly(1000));
        assertEquals(200, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // Flag 2 gives the width from the height: 150 * 400 / 300 = 200.
        final AspectRatioImageView widthFromHeight = view(flags("2"), 400, 300);
        widthFromHeight.measure(exactly(1000), exactly(150));
        assertEquals(200, widthFromHeight.getMeasuredWidth());
        assertEquals(150, widthFromHeight.getMeasuredHeight());
    }

    @Test
    public void capsTheWidthToAFractionOfTheNamedAncestor() {
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out; its 1000-pixel size exists only as layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        final FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        final AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "1")
                .addAttribute(R.attr.parentView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build(), 200, 100);
        // 10 on each side adds 20 across and 20 down.
        capped.setPadding(10, 10, 10, 10);
        parent.addView(capped);

        capped.measure(exactly(2000), exactly(2000));
        // width cap 1000 * 0.5 - 20 = 480, so the height is 480 / 2 + 20
        assertEquals(260, capped.getMeasuredHeight());

        // in a shown window with no ancestor of that id, the walk ends at the window's root
        final AspectRatioImageView uncapped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "1")
                .addAttribute(R.attr.parentView, "@id/tracks")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build(), 200, 100);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
        // With no cap, the full width of 2000 gives 2000 * 100 / 200 = 1000, since the padding is
        // zero.
        uncapped.measure(exactly(2000), exactly(2000));
        assertEquals(1000, uncapped.getMeasuredHeight());
    }
}
