/*
 * Static user-facing strings for a finger-guessing game. They hold the draw label, six user-table
 * column headers, and a guide whose sections are separated by '~' characters. The rest are prompts
 * for entering a stake, waiting for the opponent and agreeing to their stake.
 */
package unnamed;

public final class Texts
{
	//平局
	public static String drawText = "平局";

	//用户信息表的列代名称
	public static String[] columnNames =
	{
		"用户名", "昵称", "性别", "地域", "胜率", "积分"
	};

	//guide文本， 主要是说明游戏规则和一些操作
	public static String  guideText =
		"猜拳游戏指南~~"+
		"操作："+
		"~【←】【→】用来选择“石头、剪刀、布”之中的一个，【确定】键确定要选择的对象。" +
		"~压分规则："+
		"~由第一个坐下的玩家开始压分，当他压的分值你同意的话游戏开始玩家选择要出什么；" +
		"如果对方压的分值你不同意可以选择你来压分，当对方同意后游戏开始。" +
		"~备注：猜拳直接使用游戏总积分压分没有积分则不能进入该游戏。"+
		"~玩家使用右软键可以进行聊天，数字键0可以打开或关闭聊天记录查看聊天信息。";

	//压分输入框提示信息
	public static String inputScoreHint = 
		"输入压分值：";

	//等待对方压分
	public static String waitingForOpponent =
		"等待对方压分...";

	//同意对方压的文字
	public static String agreeText =
		"同意对方压";

	//同意对方压分的问句结尾
	public static String agreeSuffix =
		"分吗";

	//等待提示
	public static String pleaseWait =
		"请稍等...";

	static
	{
		//猜拳步骤的说明
		String[] guideTextsOfDrawGame =  
			{
			"第一位进入的玩家压分."+
			"对方同意，则开始出拳，左右键控制选择，5键或确定键确定" +
			"对方同意，则开始出拳，左右键控制选择，5键或确定键确定" +
			"对方同意，则开始出拳，左右键控制选择，5键或确定键确定",
			"对方同意，则开始出拳，左右键控制选择，5键或确定键确定",
			"当对方压分时，你若想自己压分。就选择不同意，然后自己压分",
			"再学一遍"
			};
	}
}
