/*
 * Holds one goods review. The three-argument constructor builds a review to submit and leaves the
 * member fields null; the six-argument one builds a review for display and parses its score from
 * text.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 商品评价：查看评价列表和提交评价都用它
 */
public class Comment
{
	private String geval_id;// 提交评价时是商品id
	private String member_avatar;
	private String geval_isanonymous;// "1" 为匿名
	private String geval_frommembername;
	private float geval_scores;// 评分
	private String geval_content;
	private String geval_addtime;// 秒

	// 提交评价
	public Comment(String geval_id, float geval_scores, String geval_content)
	{
		this.geval_id = geval_id;
		this.geval_scores = geval_scores;
		this.geval_content = geval_content;
	}

	// 评价列表
	public Comment(String member_avatar, String geval_isanonymous, String geval_frommembername,
			String geval_scores, String geval_content, String geval_addtime)
	{
		this.member_avatar = member_avatar;
		this.geval_isanonymous = geval_isanonymous;
		this.geval_frommembername = geval_frommembername;
		// Goes through the setter so the score text is parsed in one place.
		setGeval_scores(geval_scores);
		this.geval_content = geval_content;
		this.geval_addtime = geval_addtime;
	}

	public String getGeval_id()
	{
		return geval_id;
	}

	public String getMember_avatar()
	{
		return member_avatar;
	}

	public String getGeval_isanonymous()
	{
		return geval_isanonymous;
	}

	public String getGeval_frommembername()
	{
		return geval_frommembername;
	}

	public float getGeval_scores()
	{
		return geval_scores;
	}

	public void setGeval_scores(String geval_scores)
	{
		// Example: "4.5" becomes 4.5f; null throws NullPointerException and non-numeric text
		// throws NumberFormatException.
		this.geval_scores = Float.parseFloat(geval_scores);
	}

	public String getGeval_content()
	{
		return geval_content;
	}

	public void setGeval_content(String geval_content)
	{
		this.geval_content = geval_content;
	}

	public String getGeval_addtime()
	{
		return geval_addtime;
	}
}
