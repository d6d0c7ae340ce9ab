/*
 * Plain ScrollView subclass with only the constructor layout inflation uses; it adds no behaviour.
 */
package com.bribetor.iflow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 首页滚动视图
 */
public class IndexScrollView extends ScrollView {

    public IndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
