/*
 * Plain data holder with no logic; the getters and setters only read and write the fields. An int
 * price and a double douprice are kept side by side. The times are stored as long values whose
 * unit the class does not fix.
 */
package com.example.timemarket.bean;

/**
 * 钱包明细的一条记录
 */
public class Detail {
	private int lable;
	private long startTime;
	private long endTime;
	private String nickname;
	private long time;
	private int price;
	private double douprice;
	private String type;

	public int getLable() { return lable; }
	public void setLable(int lable) { this.lable = lable; }
	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getEndTime() { return endTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public int getPrice() { return price; }
	public void setPrice(int price) { this.price = price; }
	public double getDouprice() { return douprice; }
	public void setDouprice(double douprice) { this.douprice = douprice; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
