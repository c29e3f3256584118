/*
 * Stand-in for Google+ sign-in (people and account), which needs Google Play: the current person
 * is the GoogleApiClient stand-in's signed-in account.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final People PeopleApi = new People();
	public static final Accounts AccountApi = new Accounts();

	public static final class People {
		/** The signed-in player while connected, else null. */
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? new Person(client.getPlayer().name) : null;
		}
	}

	public static final class Accounts {
		/** Forgets the chosen account: the client is signed out until it connects again. */
		public void clearDefaultAccount(GoogleApiClient client) {
			client.disconnect();
		}

		public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			client.disconnect();
			return new PendingResult<>(new Status(0));
		}
	}
}
