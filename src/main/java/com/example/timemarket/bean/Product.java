/*
 * Plain data holder for one listing, with no logic. It links to MyUser in three ways: user,
 * choosen, and every element of auctionList. The setters store these references as given, so later
 * changes to a passed-in MyUser show through the product. Besides the asking price it keeps
 * highest_price and myprice as separate ints, and status and mystatus as separate codes; nothing
 * here keeps these values consistent with each other.
 */
package com.example.timemarket.bean;

import java.util.List;

/**
 * 出售的一段时间
 */
public class Product {
	/**
	 * Field and accessor names keep their spelling as they stand, such as proudctId and
	 * getbiddingid; renaming either changes the property name seen by any code that matches by
	 * name.
	 */
	private int proudctId;
	private String desc;
	private int price;
	private String skill;
	private long startTime;
	private long endTime;
	private String area;
	private int buyer_count;
	private MyUser user;
	private MyUser choosen;
	private int status;
	private int mystatus;
	private boolean isBidded;
	private int highest_price;
	/**
	 * Stored by reference and null until set, so callers must check it before iterating.
	 */
	private List<MyUser> auctionList;
	private int myprice;
	private int biddingid;

	public int getProudctId() { return proudctId; }
	public void setProudctId(int proudctId) { this.proudctId = proudctId; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public int getPrice() { return price; }
	public void setPrice(int price) { this.price = price; }
	public String getSkill() { return skill; }
	public void setSkill(String skill) { this.skill = skill; }
	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getEndTime() { return endTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }
	public String getArea() { return area; }
	public void setArea(String area) { this.area = area; }
	public int getBuyer_count() { return buyer_count; }
	public void setBuyer_count(int buyer_count) { this.buyer_count = buyer_count; }
	public MyUser getUser() { return user; }
	public void setUser(MyUser user) { this.user = user; }
	public MyUser getChoosen() { return choosen; }
	public void setChoosen(MyUser choosen) { this.choosen = choosen; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getMystatus() { return mystatus; }
	public void setMystatus(int mystatus) { this.mystatus = mystatus; }
	public boolean getIsBidded() { return isBidded; }
	public void setIsBidded(boolean isBidded) { this.isBidded = isBidded; }
	public int getHighest_price() { return highest_price; }
	public void setHighest_price(int highest_price) { this.highest_price = highest_price; }
	public List<MyUser> getAuctionList() { return auctionList; }
	public void setAuctionList(List<MyUser> auctionList) { this.auctionList = auctionList; }
	public int getMyprice() { return myprice; }
	public void setMyprice(int myprice) { this.myprice = myprice; }
	public int getbiddingid() { return biddingid; }
	public void setbiddingid(int biddingid) { this.biddingid = biddingid; }
}
