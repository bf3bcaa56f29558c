package com.ixmelor.vpn.lib.api;

import com.ixmelor.vpn.Account;
import com.ixmelor.vpn.lib.usage.AcceleratedUsage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps one shared record of the current session: the accelerator entries received so far and the
 * account in use. Only getInstance is synchronized, so the other methods should be called from one
 * thread.
 */
public class Connection {

	private static Connection sConnection;
	
	private final ArrayList<AcceleratedUsage.AcceleratedUsageResponse> mAccelerators 
		= new ArrayList<AcceleratedUsage.AcceleratedUsageResponse> ();
	private Account mConnectedAccount;

	public static synchronized Connection getInstance() {
		if(sConnection == null) {
			sConnection = new Connection();
		}
		return sConnection;
	}
	
	public void addAccelerators(Collection<AcceleratedUsage.AcceleratedUsageResponse> accelerators) {
		// Appends without removing duplicates, so adding the same batch twice keeps both copies
		// until clear.
		mAccelerators.addAll(accelerators);
	}
	
	public void clear() {
		mAccelerators.clear();
		mConnectedAccount = null;
	}
	
	public List<AcceleratedUsage.AcceleratedUsageResponse> getAccelerators() {
		// Returns the live list, so changes a caller makes change the shared state.
		return mAccelerators;
	}
	
	public void setAccount(Account accnt) {
		mConnectedAccount = accnt;
	}
	
	public Account getAccount() {
		return mConnectedAccount;
	}
}
