/*
 * Holds one delivery address as strings: recipient, region ids and text, street, phones and the
 * default flag. It is Serializable so a screen can pass it in an Intent extra. is_default is the
 * only field with a setter, so only the flag can change after construction.
 */
package com.peltaria.ipoplarec.entity;

import java.io.Serializable;

/**
 * 收货地址，作为 extra 在界面间传递
 */
public class Address implements Serializable
{
	/**
	 * A fixed id keeps serialized instances readable by this class across builds.
	 */
	private static final long serialVersionUID = 1L;

	private String addressId;
	private String name;// 收货人姓名
	private String city_id;
	private String area_id;
	private String area_info;// 省市区
	private String address;// 街道地址
	private String tel_phone;
	private String mob_phone;
	private String is_default;// "1" 为默认地址

	public Address(String addressId, String name, String city_id, String area_id, String area_info,
			String address, String tel_phone, String mob_phone, String is_default)
	{
		this.addressId = addressId;
		this.name = name;
		this.city_id = city_id;
		this.area_id = area_id;
		this.area_info = area_info;
		this.address = address;
		this.tel_phone = tel_phone;
		this.mob_phone = mob_phone;
		this.is_default = is_default;
	}

	public String getAddressId()
	{
		return addressId;
	}

	public String getName()
	{
		return name;
	}

	public String getCity_id()
	{
		return city_id;
	}

	public String getArea_id()
	{
		return area_id;
	}

	public String getArea_info()
	{
		return area_info;
	}

	public String getAddress()
	{
		return address;
	}

	public String getMob_phone()
	{
		return mob_phone;
	}

	public String getIs_default()
	{
		return is_default;
	}

	public void setIs_default(String is_default)
	{
		this.is_default = is_default;
	}
}
