/*
 * Plain data holder for a user record, Serializable so it passes through Java serialization. The
 * same type carries profile fields (nickName, avatar, sex, age) and bid fields (price, bidTime,
 * status). Product uses it both for its owner and for every entry of its auction list.
 */
package com.example.timemarket.bean;

import java.io.Serializable;

/**
 * 用户（卖家或出价人）
 */
public class MyUser implements Serializable {
	private int userId;
	private String nickName;
	private String avatar;
	private String sex;
	private int age;
	private int price;
	private long bidTime;
	private int status;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	public int getAge() { return age; }
	public void setAge(int age) { this.age = age; }
	public int getPrice() { return price; }
	public void setPrice(int price) { this.price = price; }
	public void setBidTime(long bidTime) { this.bidTime = bidTime; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
