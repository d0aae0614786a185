package com.valdatia.zeiger.neu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// A custom LinearLayout which is always square no matter of its contents

public class SquareLinLay extends LinearLayout {
	
	//--------------------------------------------------------------------------------------------------------------------------
	
	public SquareLinLay(Context context) {
		super(context);
	}
	
	public SquareLinLay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareLinLay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Passing the height spec for both dimensions makes the width follow the height, so the
	    // parent's width constraint is ignored.
	    super.onMeasure(heightMeasureSpec, heightMeasureSpec); // force the view to be square    
	}

}
