package org.cocos2dx.lua;

/**
 * Plain holder with no constructor; unset ints stay zero and unset strings stay null.
 */
public class JiuJiuPayInfo {
	// 充值金额
	public int mMoney;
	// 服务器id
	public int mServerId;
	// 玩家id
	public int mUserId;
	// 商品id
	public int mGoodsId;
	// 商品名称
	public String mGoodsName;
	// 商品信息, 包括等效的元宝数
	public String mGoodsDesc;

	// 当充值成功时，回调函数
	public int mPayBackFunc;

	// 网页加载地址
	public String paySelectUrl;
	public String payDetailUrl;
}
