/*
 * Sorts product lists in place by status, then by start time, with one comparator for each list
 * kind. Both comparators put status 1 first, then status 0, then any other status. The sell-list
 * comparator also puts published products with no bids after those that have bids.
 */
package com.example.timemarket.common;

import android.util.Log;

import com.example.timemarket.bean.Product;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 对列表进行排序
 *
 */
public class SortUtil {
    // 排卖的两种列表
    public static void SellListSort(List<Product> proList) {
        ComparatorSellList csl = new ComparatorSellList();
        Collections.sort(proList, csl);
    }

    // 排买的两种列表
    public static void BiddingListSort(List<Product> proList) {
        ComparatorBiddingList cal = new ComparatorBiddingList();
        Collections.sort(proList, cal);
    }

    // 卖东西的主页
    static class ComparatorSellList implements Comparator {

        @Override
        public int compare(Object arg0, Object arg1) {
            Product pro1, pro2;
            int flag = 0;
            // The arguments are swapped, so compare(a, b) reads b's status as status1. The table
            // below therefore orders status 1 before 0 before any other; for example, statuses 2,
            // 0, 1 sort to 1, 0, 2.
            pro1 = (Product) arg1;
            pro2 = (Product) arg0;
            Integer status1 = pro1.getStatus();
            Integer status2 = pro2.getStatus();
            // Status, buyer count and start time are unboxed or have methods called on them, so
            // none may be null.
            if (status1 == 1) {
                if (status2 == 1) {
                    flag = 0;
                } else {
                    flag = 1;
                }
            } else if (status1 == 0) {
                if (status2 == 1) {
                    flag = -1;
                } else if (status2 == 0) {
                    flag = 0;
                } else {
                    flag = 1;
                }
            } else {
                if (status2 == 1) {
                    flag = -1;
                } else if (status2 == 0) {
                    flag = -1;
                }
            }

            // 对两个已发布（0）的宝贝进行低权重的排序
            // 出价人数不为0时比较时间的新旧，否则比较还差多少人的排序
            if (status1 == 0 && status2 == 0) {
                flag = 0;
                // 0说明是下面的列表，-1说明是上面的列表，1说明是失败的列表
                Integer buyer_count1 = pro1.getBuyer_count();
                Integer buyer_count2 = pro2.getBuyer_count();

                // Decides only when one count is zero. For compare(a, b) with a at 0 buyers and b
                // at 3, the result is 3.compareTo(0) = 1, so a goes after b. Two zero counts, or
                // two non-zero counts, fall through to start time.
                if (buyer_count1 == 0 || buyer_count2 == 0) {
                    flag = buyer_count1.compareTo(buyer_count2);
                    Log.d("test", buyer_count1 + "," + buyer_count2 + "," + flag);
                }
            }

            // 如果状态不同则直接返回flag，如果相同，则进行其他处理
            if (flag == 0) {
                Long startTime1 = pro1.getStartTime();
                Long startTime2;
                startTime2 = pro2.getStartTime();
                // Ties go by start time in ascending order, because startTime2 belongs to the
                // first argument. A product started at 100 sorts before one started at 200.
                flag = startTime2.compareTo(startTime1);
            }
            return flag;
        }
    }

    // 买东西的主页
    static class ComparatorBiddingList implements Comparator {

        @Override
        public int compare(Object arg0, Object arg1) {
            Product pro1, pro2;
            int flag = 0;
            pro1 = (Product) arg1;
            pro2 = (Product) arg0;
            Integer status1 = pro1.getStatus();
            Integer status2 = pro2.getStatus();
            // Same status order as the sell comparator, without the buyer-count step.
            if (status1 == 1) {
                if (status2 == 1) {
                    flag = 0;
                } else {
                    flag = 1;
                }
            } else if (status1 == 0) {
                if (status2 == 1) {
                    flag = -1;
                } else if (status2 == 0) {
                    flag = 0;
                } else {
                    flag = 1;
                }
            } else {
                if (status2 == 1) {
                    flag = -1;
                } else if (status2 == 0) {
                    flag = -1;
                }
            }

            // 如果状态不同则直接返回flag，如果相同，则进行其他处理
            if (flag == 0) {
                Long startTime1 = pro1.getStartTime();
                Long startTime2;
                startTime2 = pro2.getStartTime();
                flag = startTime2.compareTo(startTime1);
            }
            return flag;
        }
    }
}
