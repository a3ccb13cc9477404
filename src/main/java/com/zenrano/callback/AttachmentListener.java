/*
 * Callback contract for attachment UI state: it receives enabled, visibility, loading, message and
 * URL changes plus loaded attachments and selected media, and exposes getters to read current
 * state back.
 */
package com.zenrano.callback;

import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.RequestMediaEntity;

import java.util.ArrayList;

public interface AttachmentListener {
	public void onEnabledChanged(boolean isEnabled);
	public void onVisibilityChanged(boolean isVisible);
	public void onAttachmentsLoaded(ArrayList<AttachmentEntity> attachments);
	/**
	 * Unlike the on* methods, this returns state held by the implementer rather than receiving it.
	 */
	public ArrayList<AttachmentEntity> getAttachments();
	public void onMessageShown(String message);
	public void onLoadingChanged(boolean isLoading);
	public void onUrlSet(String url);
	public void onMediaSelected(RequestMediaEntity media);
	public RequestMediaEntity getMedia();
	public void onRequestAttachmentsSet(ArrayList<ARequestAttachment> attachments);
}
