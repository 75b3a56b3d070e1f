package com.ixmeno.wb.entity.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a row's toolbar open or shut by its bottom margin: a shut toolbar has the margin
 * -height + 1 (see Item.expandToolbar), an open one 0. The direction is taken from the margin at
 * the start.
 */
public class ItemAnimationExpand extends Animation
{
	private View oView;
	private LinearLayout.LayoutParams oParams;
	private int nMarginStart, nMarginEnd;

	public ItemAnimationExpand(View oView, int nDuration)
	{
		setDuration(nDuration);
		this.oView = oView;
		oParams = (LinearLayout.LayoutParams)oView.getLayoutParams();
		nMarginStart = oParams.bottomMargin;
		nMarginEnd = (nMarginStart == 0) ? (1 - oParams.height) : 0;
		oView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float fTime, Transformation oTransformation)
	{
		super.applyTransformation(fTime, oTransformation);
		if (fTime < 1.0f)
			oParams.bottomMargin = nMarginStart + (int)((nMarginEnd - nMarginStart) * fTime);
		else
			oParams.bottomMargin = nMarginEnd;
		oView.requestLayout();
	}
}
