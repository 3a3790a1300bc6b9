package com.symevan;

import android.text.Layout;

import com.symevan.enums.PrnTextFont;
import com.symevan.enums.PrnTextStyle;

/**
 * 字体格式定义 <br>
 */
public class PrnStrFormat {

    // 字体大小
    private int fontSize = 24;

    // 是否黑体
    private boolean bold = false;

    // 横向缩放比，默认为1，不缩放
    private float scaleX = 1.0f;

    // 字符间距，默认为0
    private float spacing = 0.0f;

    // 对齐方式
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    // 字体样式
    private PrnTextStyle textStyle = PrnTextStyle.NORMAL;

    // 字体格式
    private PrnTextFont textFont = PrnTextFont.DEFAULT;

    // 是否下划线
    private boolean underline = false;

}
