/*
 * Central registry of the backend endpoint strings that the app's screens post to. Most entries
 * append an act value, and often an op value, to URL_ROOT, which ends in 'act='. The static fields
 * are concatenated once when the class initializes, while the methods concatenate on every call.
 * Callers that need an id, such as a goods or store id, either append it to the field string or
 * pass it to a builder method. Nothing here sends requests: the strings go to the HTTP layer along
 * with separate POST parameters such as the member key.
 */
package com.peltaria.ipoplarec.entity;

public class Constant
{
	public static String DATA_CATE_NAME="techanCateImage";
	public static String SHARE_NAME = "techan_sharepreference";
	/**
	 * Every endpoint below except the article and logistics ones starts with this value. The
	 * fields are public and not final, so reassigning it later changes what the methods return but
	 * not the fields already built from it.
	 */
	public static String URL_ROOT = "https://www.shop-backend.example/app/?act=";


	public static String UPDATE = URL_ROOT + "index&op=getVersion";
	public static String DETAIL = URL_ROOT + "goods&op=goods_body_detail";
	public static String CATEGORY = URL_ROOT + "goods_class";
	public static String GOODSLIST=URL_ROOT + "goods&op=goods_list";
	public static String HOTWORDS = URL_ROOT + "index&op=hot_search";
	/**
	 * The article endpoints use their own host and are not built from URL_ROOT.
	 */
	public static String ARTICLE_DETAIL="http://articles.example/socket/index.php?type=detail";
	public static String ARTICLE_CATE="http://articles.example/socket/index.php?type=class_list";
	/**
	 * This string ends with 'ac_id=', so the caller appends the article class id directly.
	 */
	public static String ARTICLE_LIST="http://articles.example/socket/index.php?ac_id=";
	public static String INDEX = URL_ROOT + "index";
	public static String CONFIRM_ORDER=URL_ROOT+"member_order&op=order_receive";
	public static String ORDER_CANCEL=URL_ROOT+"member_order&op=order_cancel";
	/**
	 * This string ends with 'store_id=', so the caller appends a store id: for store 7 the request
	 * goes to URL_ROOT followed by 'store&op=store_detail&store_id=7'.
	 */
	public static String SHOPDETAIL = URL_ROOT+"store&op=store_detail&store_id=";
	public static String ORDERLIST = URL_ROOT+"member_order&op=order_list";
	public static String groupbuyList=URL_ROOT+"groupbuy&op=goods_list";
	public static String evaluate_add=URL_ROOT+"member_evaluate&op=evaluate_add";
	public static String register=URL_ROOT+"login&op=register";
	public static String passwd=URL_ROOT+"member_index&op=passwd";
	public static String register1=URL_ROOT+"login&op=register1";
	public static String register2=URL_ROOT+"login&op=register2";
	public static String register3=URL_ROOT+"login&op=register3";
	public static String findpassword1=URL_ROOT+"login&op=findpassword1";
	public static String findpassword2=URL_ROOT+"login&op=findpassword2";
	public static String findpassword3=URL_ROOT+"login&op=findpassword3";
	public static String INVOICE_ADD=URL_ROOT+"member_invoice&op=invoice_add";


	/**
	 * Builds a parcel-tracking query on an external host from the carrier type and tracking
	 * number, joined as given without URL encoding. A null argument becomes the text 'null'.
	 */
	public static String logistics(String type,String postid){

		return "http://www.kuaidi100.com/query?type=" + type
				+ "&postid=" + postid;
	}

	/**
	 * For goods_id '42' this returns URL_ROOT followed by 'goods&op=goods_detail&goods_id=42'; the
	 * id is neither encoded nor checked.
	 */
	public static String goods_detail(String goods_id)
	{
		return URL_ROOT + "goods&op=goods_detail&goods_id=" + goods_id;
	}
	
	public static String login()
	{
		return URL_ROOT + "login";
	}
	
	public static String myCenter()
	{
		return URL_ROOT + "member_index";
	}
	
	/**
	 * The member endpoints from here on are plain paths. The member key and any ids travel as POST
	 * parameters, as AddressActivity does with 'key' and 'address_id'.
	 */
	public static String cart_list()
	{
		return URL_ROOT + "member_cart&op=cart_list";
	}
	
	public static String cart_add()
	{
		return URL_ROOT + "member_cart&op=cart_add";
	}
	
	public static String cart_edit_quantity()
	{
		return URL_ROOT + "member_cart&op=cart_edit_quantity";
	}
	
	public static String cart_del()
	{
		return URL_ROOT + "member_cart&op=cart_del";
	}
	
	public static String favorites_add()
	{
		return URL_ROOT + "member_favorites&op=favorites_add";
	}
	
	public static String favorites_store_add()
	{
		return URL_ROOT + "member_favorites&op=favorites_store_add";
	}
	
	public static String favorites_list()
	{
		return URL_ROOT + "member_favorites&op=favorites_list";
	}
	
	public static String favorites_store_list()
	{
		return URL_ROOT + "member_favorites&op=favorites_store_list";
	}
	
	public static String favorites_del()
	{
		return URL_ROOT + "member_favorites&op=favorites_del";
	}
	public static String address_list()
	{
		return URL_ROOT + "member_address&op=address_list";
	}
	
	public static String address_info()
	{
		return URL_ROOT + "member_address&op=address_info";
	}
	
	public static String address_del()
	{
		return URL_ROOT + "member_address&op=address_del";
	}
	
	public static String address_add()
	{
		return URL_ROOT + "member_address&op=address_add";
	}
	
	public static String address_edit()
	{
		return URL_ROOT + "member_address&op=address_edit";
	}
	
	public static String area_list()
	{
		return URL_ROOT + "index&op=area_list";
	}
	
	public static String address_editdefault()
	{
		return URL_ROOT + "member_address&op=address_editdefault";
	}
	
	public static String address_defaultinfo()
	{
		return URL_ROOT + "member_address&op=address_defaultinfo";
	}

	public static String buy_step1()
	{
		return URL_ROOT + "member_buy&op=buy_step1";
	}
	
	public static String getOneOrder()
	{
		return URL_ROOT + "member_order&op=getOneOrder";
	}

	/**
	 * Despite its name, this returns the member_buy change_address op.
	 */
	public static String yunFei()
	{
		return URL_ROOT + "member_buy&op=change_address";
	}
	
	public static String buy_step2()
	{
		return URL_ROOT + "member_buy&op=buy_step2";
	}
}
