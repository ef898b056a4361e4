/*
 * Stores products through updateAddProduct and reads them back, together with the users they point
 * to, from the local database. Products with no seller come back in the sell list and products
 * with a seller in the auction list. Adding a product id that is already stored changes only its
 * status, buyer and buyer count. Past products can be cleared, and single products can be deleted
 * by id. The counts asserted rely on each test starting from an empty database.
 */
package com.example.timemarket.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.example.timemarket.bean.MyUser;
import com.example.timemarket.bean.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The local cache of my products and the users they name. */
@RunWith(RobolectricTestRunner.class)
public class MartDatabaseHelperTest {

	private final MartDatabaseHelper db = new MartDatabaseHelper(RuntimeEnvironment.getApplication());
	/**
	 * Taken once, so the start and end times written and read back compare exactly.
	 */
	private final long now = System.currentTimeMillis();

	private static MyUser user(int id, String nick) {
		MyUser u = new MyUser();
		u.setUserId(id);
		u.setNickName(nick);
		u.setAvatar("http://img/" + id + ".jpg");
		return u;
	}

	/**
	 * Buyer count 2 and mystatus 1 are the same for every product; only the seller, buyer, times
	 * and status vary between tests.
	 */
	private static Product product(int id, MyUser seller, MyUser choosen, long start, long end, int status) {
		Product p = new Product();
		p.setProudctId(id);
		p.setUser(seller);
		p.setChoosen(choosen);
		p.setStartTime(start);
		p.setEndTime(end);
		p.setStatus(status);
		p.setBuyer_count(2);
		p.setMystatus(1);
		return p;
	}

	@Test
	public void sellAndAuctionListsReadBackWithTheirUsers() {
		long h = 3600 * 1000L;
		// 11 and 12 have no seller and 21 and 22 do, which the sell and auction lists below
		// separate.
		db.updateAddProduct(Arrays.asList(
				product(11, null, user(5, "买家甲"), now + h, now + 2 * h, 1),
				product(12, null, null, now + 3 * h, now + 4 * h, 0),
				product(21, user(7, "卖家乙"), null, now + h, now + 3 * h, 0),
				product(22, user(8, "卖家丙"), user(5, "买家甲"), now + 2 * h, now + 3 * h, 1)));

		List<Product> sell = db.getSellList();
		assertEquals(2, sell.size());
		// The order of the list is not checked, so the product is picked out by id.
		Product p11 = sell.get(0).getProudctId() == 11 ? sell.get(0) : sell.get(1);
		// The buyer comes back as a full user with the nickname that was stored with it.
		assertEquals("买家甲", p11.getChoosen().getNickName());
		assertEquals(now + h, p11.getStartTime());
		assertEquals(1, p11.getStatus());

		List<Product> auction = db.getAuctionList();
		assertEquals(2, auction.size());
		Product p22 = auction.get(0).getProudctId() == 22 ? auction.get(0) : auction.get(1);
		Product p21 = auction.get(0).getProudctId() == 21 ? auction.get(0) : auction.get(1);
		assertEquals("卖家丙", p22.getUser().getNickName());
		assertEquals(5, p22.getChoosen().getUserId());
		assertEquals("卖家乙", p21.getUser().getNickName());
		assertNull(p21.getChoosen());
		assertEquals("http://img/7.jpg", db.getProductById(21).getUser().getAvatar());
		// An unknown product id gives null, but an unknown user id gives a user object whose
		// nickname is null.
		assertNull(db.getProductById(99));
		assertNull(db.getUserById(99).getNickName());
	}

	@Test
	public void updateKeepsStartAndSellerButRefreshesStatusAndBuyer() {
		long h = 3600 * 1000L;
		db.updateAddProduct(Arrays.asList(product(31, user(7, "卖家乙"), null, now + h, now + 2 * h, 0)));
		Product changed = product(31, user(9, "别人"), user(5, "买家甲"), now + 5 * h, now + 6 * h, 1);
		changed.setBuyer_count(4);
		// The same id again, with a new seller, new times, a buyer, status 1 and buyer count 4.
		db.updateAddProduct(Arrays.asList(changed));

		Product p = db.getProductById(31);
		// Start, end and seller keep the first values (now + h, now + 2h, user 7), while buyer,
		// buyer count and status take the new ones.
		assertEquals(now + h, p.getStartTime());
		assertEquals(now + 2 * h, p.getEndTime());
		assertEquals(7, p.getUser().getUserId());
		assertEquals("买家甲", p.getChoosen().getNickName());
		assertEquals(4, p.getBuyer_count());
		assertEquals(1, p.getStatus());
		// Still one row, so the second add updated the product instead of inserting a copy.
		assertEquals(1, db.getAuctionList().size());

		// a user already cached is updated, not added twice
		db.updateAddUser(user(7, "新昵称"));
		assertEquals("新昵称", db.getUserById(7).getNickName());
	}

	@Test
	public void pastProductsAreDeleted() {
		// 41 lies wholly in the past, having started two hours ago and ended one hour ago; 42 lies
		// wholly in the future.
		db.updateAddProduct(Arrays.asList(
				product(41, null, null, now - 7200000, now - 3600000, 2),
				product(42, null, null, now + 3600000, now + 7200000, 0)));
		db.deletePastProducts();
		assertNull(db.getProductById(41));
		assertEquals(42, db.getProductById(42).getProudctId());
		db.deleteProduct(42);
		// Both products had no seller, so the sell list is empty once 41 and 42 are gone.
		assertEquals(0, db.getSellList().size());
	}
}
