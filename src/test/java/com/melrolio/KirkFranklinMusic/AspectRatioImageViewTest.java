/*
 * Measures an AspectRatioImageView that shows a 200x100 drawable inside a 400x400 FrameLayout,
 * under exact width and height specs. The tests check the size chosen for each drivenBy mode and
 * for a widthRatio cap taken from the ancestor that parentId names. The helper builds the
 * attributes, view, drawable and parent anew on each call, so no measurement carries state into
 * the next.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The id that parentId points at; the helper gives the FrameLayout this id.
     */
    private static final int CAP_ID = R.id.custom_text;

    /** A view showing a 200x100 drawable, measured in the given space. */
    private static AspectRatioImageView measure(String drivenBy, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenBy, drivenBy);
        if (widthRatio != null) {
            // parentId and widthRatio are set only together; without them the view has no cap.
            builder.addAttribute(R.attr.parentId, "@id/custom_text").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(CAP_ID);
        // The parent itself is never measured, so its 400 width comes only from these layout
        // params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void widthDrivenTakesHeightFromTheDrawable() {
        // Width 300 is kept and the height follows the 2:1 drawable, 300 / 2 = 150, even though
        // the spec offers only 50.
        AspectRatioImageView view = measure("width", null, 300, 50);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightDrivenTakesWidthFromTheDrawable() {
        // Height 100 is kept and the width becomes 100 * 2 = 200, more than the 50 offered.
        AspectRatioImageView view = measure("height", null, 50, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void fitBothKeepsTheDrawableInsideBothLimits() {
        // Fitting 300 wide would need 150 high, more than the 100 allowed, so height 100 sets
        // width 200.
        AspectRatioImageView view = measure("width|height", null, 300, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapLimitsTheWidth() {
        // Half of the 400 wide ancestor caps the 300 offered: a 200x100 drawable at 200 wide.
        AspectRatioImageView view = measure("width|height", "0.5", 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // A 0.25 cap gives 400 * 0.25 = 100 wide, so the 2:1 drawable is 50 high.
        view = measure("width", "0.25", 300, 300);
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void missingAncestorInAWindowLeavesTheSizeUncapped() {
        AspectRatioImageView view = measure("width", "0.5", 300, 300);
        ((FrameLayout) view.getParent()).setId(0);
        // With the ancestor's id cleared, parentId matches nothing; the activity gives the view a
        // window, and a height of 150 shows that the full 300 width went uncapped.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((FrameLayout) view.getParent());
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(150, view.getMeasuredHeight());
    }

}
