/*
 * Receives the outcome of a row's vCard request: a result is stored as the photo for the contact's
 * photoHash and the avatar refreshed under the screen lock, while an abort schedules an
 * AvatarFetchTask after 10 ms.
 */
package unnamed;

final class AvatarLoadCallback implements Callback {
	private final VCardManager manager;
	final ContactItem owner;

	AvatarLoadCallback(ContactItem owner, VCardManager manager) {
		this.owner = owner;
		this.manager = manager;
	}
	
	public final void onResult(Object eventObject) {
		manager.storePhoto(eventObject, this.owner.contact, this.owner.contact.photoHash);
		synchronized (ScreenManager.getLock()) {
			this.owner.refreshAvatarIcon();
		}
	}

	public final void onAbort() {
		Base64Util.timer.schedule(new AvatarFetchTask(this), 10);
	}
}
