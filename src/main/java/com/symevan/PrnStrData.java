package com.symevan;

/**
 * 写文字数据内容
 */
public class PrnStrData {

}
