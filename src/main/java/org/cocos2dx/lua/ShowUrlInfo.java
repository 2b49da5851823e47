package org.cocos2dx.lua;

/**
 * Public fields only; urlstr stays null and tipnum zero until set.
 */
public class ShowUrlInfo {

	//tip url
	public String urlstr;
	//是否设置tip
	public int tipnum;

}
