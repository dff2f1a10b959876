/*
 * Keeps one GameRecord in the RMS record store UserInfo as the bytes of record 1. loadUserInfo
 * reads it once and caches it; flushUserInfo writes that cached object back. saveUserInfo writes
 * any given record without touching the cache. Load failures fall back to a new GameRecord.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * 载入用户信息
 */
public final class UserInfoStore {
	private static RecordStore store;

	// 缓存
	private static GameRecord cachedInfo;

	// 载入用户信息
	public static GameRecord loadUserInfo() {
		// 如果不存在，则加载
		if (cachedInfo == null) {
			try {
				store = RecordStore.openRecordStore("UserInfo", true);

				// 读取记录 #1
				if (store.getNumRecords() > 0) {
					// The first record added to a new store gets ID 1, which is why every method
					// here addresses record 1.
					byte[] buf = store.getRecord(1);
					cachedInfo = GameRecord.fromBytes(buf);
				}

				store.closeRecordStore();
			} catch (Exception ex) {
				System.out.println("载入数据错误!");
				ex.printStackTrace();
			}

			// 如果现在仍然空, 请创建一个新的
			if (cachedInfo == null) {
				// A missing store, an empty store or a read error all end here, so the method
				// never returns null.
				cachedInfo = new GameRecord();
			}
		}

		// 返回信息
		return cachedInfo;
	}

	// 保存用户信息
	public static void saveUserInfo(GameRecord gr) {
		try {
			byte[] buf = gr.toBytes();
			store = RecordStore.openRecordStore("UserInfo", true);

			// 如果存在记录, 重置值, 否则请将新的记录
			if (store.getNumRecords() > 0) {
				store.setRecord(1, buf, 0, buf.length);
			} else {
				store.addRecord(buf, 0, buf.length);
			}

			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("存入数据错误!");
			ex.printStackTrace();
		}
	}

	// 存入数据
	public static void flushUserInfo() {
		if (cachedInfo != null) {
			try {
				byte[] buf = cachedInfo.toBytes();
				store = RecordStore.openRecordStore("UserInfo", true);

				// 如果存在记录, 重置值, 否则请将新的记录
				if (store.getNumRecords() > 0) {
					store.setRecord(1, buf, 0, buf.length);
				} else {
					store.addRecord(buf, 0, buf.length);
				}

				store.closeRecordStore();
			} catch (Exception ex) {
				System.out.println("存入数据错误!");
				ex.printStackTrace();
			}
		}
	}
}
