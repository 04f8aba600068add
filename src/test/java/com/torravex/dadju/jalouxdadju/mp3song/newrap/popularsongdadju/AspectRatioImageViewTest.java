/*
 * Measures AspectRatioImageView showing a 200x100 drawable and checks the size it picks. With one
 * set of flags it fits the drawable's ratio into the offered box, and with another it derives
 * height from width. It also caps the box by a fraction of a named ancestor's size, less padding.
 * Each test builds the view from an attribute set and calls measure directly.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void fitsDrawableInBox_orDerivesHeightFromWidth() {
        // Flags 3 fit the 200x100 drawable into the 300x300 box: a scale of 1.5 gives 300x150.
        AspectRatioImageView fit = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, "3"));
        fit.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());

        // Flags 1 take the exact 400 width and derive the height from the 2:1 ratio, giving 200,
        // well under the 1000 at-most limit.
        AspectRatioImageView widthDriven = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, "1"));
        widthDriven.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals(400, widthDriven.getMeasuredWidth());
        assertEquals(200, widthDriven.getMeasuredHeight());
    }

    @Test
    public void ancestorWithParentIdCapsTheBox() {
        // parentId names the ancestor whose size, times widthRatio, caps the box.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "3")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"));
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        // The named ancestor sits two levels up, not as the direct parent, so the lookup must
        // climb past it.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);

        view.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        // Width cap 1000 * 0.5 - 20 = 480, so the 200x100 drawable is scaled by 2.4; padding is added back.
        assertEquals(500, view.getMeasuredWidth());
        // Height is 100 * 2.4 = 240, plus 20 of padding.
        assertEquals(260, view.getMeasuredHeight());
    }

    /** The view inflated with the given attributes, showing a 200x100 drawable. */
    private static AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }
}
