/*
 * Downloads a set of image URLs for one ad, one at a time, and tells the queued listeners once,
 * when every URL has succeeded or the first one fails. URLs are queued with addImageForDownload
 * while the request is Idle. download() then moves one entry from m_entries to
 * m_downloadingEntries and starts an AFNetwork task, whose callbacks move the entry to the
 * successful or failed map. Each success starts the next download until nothing is queued or in
 * flight. All state is guarded by this object's monitor, and finish() recycles the held bitmaps
 * and freezes the request.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;
import android.graphics.Bitmap;

import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateImageDownloadEvents;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class AFImageRequest implements AFAdSDKPrivateImageDownloadEvents {
	private static final String CLASS_TAG = "AFImageRequest";
	/**
	 * Idle accepts new URLs. Success and Failure are the end states that isCompleted reports.
	 * Finished, set by finish(), blocks any later state change or notification.
	 */
	private enum AFImageRequestState {
		AFImageRequestIdle,
		AFImageRequestDownloading,
		AFImageRequestSuccess,
		AFImageRequestFailure,
		AFImageRequestFinished
	};

	private Context m_context;
	private long m_appId;
	/**
	 * Listeners wait here until the request ends, and each is removed as it is notified, so a
	 * listener added after that point is never called from this class.
	 */
	private Queue<AFImageRequestEvents> m_listeners;
	public AFImageRequestState m_state;
	private HashMap<String, AFImageRequestEntry> m_entries; // temporary storing downloads...
	/**
	 * Entries whose download task is in flight, keyed by URL; the callbacks look them up by the id
	 * they are handed.
	 */
	private HashMap<String, AFImageRequestEntry> m_downloadingEntries;
	private HashMap<String, AFImageRequestEntry> m_successfulEntries;
	private HashMap<String, AFImageRequestEntry> m_failedEntries;

	/**
	 * Holds the bitmap for one URL: null until that URL succeeds, and null again after a failure
	 * or finish().
	 */
	private class AFImageRequestEntry {
		public Bitmap m_bitmap;
	};

	/**
	 * Sets the state to Finished first, so callbacks that arrive later find no entry and notify no
	 * one, then recycles and drops every entry in all four maps.
	 */
	public void finish()
	{
		// Flush bitmaps
		af_Log.d(CLASS_TAG, "flush images for ad " + this.m_appId);

		synchronized (this) {
			m_state = AFImageRequestState.AFImageRequestFinished;

			// Each pass takes the first entry from a fresh iterator and removes it by key, so the
			// map never changes under a live iterator; the next three loops work the same way.
			while (!m_failedEntries.isEmpty()) {
				String downloadUrl = null;
				AFImageRequestEntry entry = null;
				try {
					downloadUrl = m_failedEntries.entrySet().iterator().next().getKey();
					entry = m_failedEntries.entrySet().iterator().next().getValue();
					if(entry != null) {
						this.flushEntry(entry);
					}
					if (downloadUrl != null) {
						m_failedEntries.remove(downloadUrl);
					}
				} catch (Exception e) {
					
				}
			}

			while (!m_successfulEntries.isEmpty()) {
				String downloadUrl = null;
				AFImageRequestEntry entry = null;
				try {
					downloadUrl = m_successfulEntries.entrySet().iterator().next().getKey();
					entry = m_successfulEntries.entrySet().iterator().next().getValue();
					if(entry != null) {
						this.flushEntry(entry);
					}
					if (downloadUrl != null) {
						m_successfulEntries.remove(downloadUrl);
					}
				} catch (Exception e) {
					
				}
			}
			
			while (!m_downloadingEntries.isEmpty()) {
				String downloadUrl = null;
				AFImageRequestEntry entry = null;
				try {
					downloadUrl = m_downloadingEntries.entrySet().iterator().next().getKey();
					entry = m_downloadingEntries.entrySet().iterator().next().getValue();
					if(entry != null) {
						this.flushEntry(entry);
					}
					if (downloadUrl != null) {
						m_downloadingEntries.remove(downloadUrl);
					}
				} catch (Exception e) {
					
				}
			}
			
			while (!m_entries.isEmpty()) {
				String downloadUrl = null;
				AFImageRequestEntry entry = null;
				try {
					downloadUrl = m_entries.entrySet().iterator().next().getKey();
					entry = m_entries.entrySet().iterator().next().getValue();
					if(entry != null) {
						this.flushEntry(entry);
					}
					if (downloadUrl != null) {
						m_entries.remove(downloadUrl);
					}
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	public AFImageRequest(Context c, long adAppId) {
		m_listeners = new LinkedList<AFImageRequestEvents>();
		m_entries = new HashMap<String, AFImageRequestEntry>();
		m_downloadingEntries = new HashMap<String, AFImageRequestEntry>();
		m_successfulEntries = new HashMap<String, AFImageRequestEntry>();
		m_failedEntries = new HashMap<String, AFImageRequestEntry>();

		this.setContext(c);
		m_appId = adAppId;

		m_state = AFImageRequestState.AFImageRequestIdle;
	}

	/**
	 * After recycle() the bitmap's pixels are gone, so a bitmap obtained earlier from
	 * getImageBitmapForUrl must not be drawn once finish() has run.
	 */
	private void flushEntry(AFImageRequestEntry e) {
		if (e.m_bitmap!= null) {
			e.m_bitmap.recycle();
			e.m_bitmap = null;
		}
	}

	public Context getContext() {
		return m_context;
	}

	public void setContext(Context c) {
		m_context = c;
	}

	public long getAdAppId() {
		return m_appId;
	}

	public void setAdAppId(long v) {
		m_appId = v;
	}

	/**
	 * True only for Success and Failure; Idle, Downloading and Finished all report false.
	 */
	public boolean isCompleted() {
		boolean completed = false;

		synchronized(this) {
			completed = ((m_state == AFImageRequestState.AFImageRequestSuccess)
					|| (m_state == AFImageRequestState.AFImageRequestFailure));
		}

		return completed;
	}

	public void addListener(AFImageRequestEvents listener) {
		synchronized(this) {
			try {
				m_listeners.add(listener);
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Queues only while Idle. A URL already in m_entries keeps its existing entry, so adding it
	 * twice before download() takes it gives one entry.
	 */
	public void addImageForDownload(String downloadUrl) {
		synchronized (this) {
			if (m_state == AFImageRequestState.AFImageRequestIdle) {
				AFImageRequestEntry entry = null;
				try {
					entry = m_entries.get(downloadUrl);
				} catch (Exception e) {
					
				}
				if (entry == null) {
					if (entry == null) {
						entry = new AFImageRequestEntry();
					}
					entry.m_bitmap = null;
					m_entries.put(downloadUrl,entry);
				}
			}
		}
	}

	/**
	 * Starts at most one download per call, taking the first entry in HashMap order, which is not
	 * insertion order. With A and B queued, one of them starts; its onDownloadSuccess finds the
	 * other still queued and calls download() again.
	 */
	public void download() {
		synchronized (this) {
			if (m_state != AFImageRequestState.AFImageRequestIdle && m_state != AFImageRequestState.AFImageRequestDownloading) {
				return;
			}
			
			if (m_entries.isEmpty()) {
				return;
			}
			
			String downloadUrl = null;
			AFImageRequestEntry entry = null;
			try {
				downloadUrl = m_entries.entrySet().iterator().next().getKey();
				entry = m_entries.entrySet().iterator().next().getValue();
			} catch (Exception e) {
				
			}

			if ((downloadUrl!= null) && (entry != null) && !m_downloadingEntries.containsKey(downloadUrl)) {
				entry.m_bitmap = null;
				m_entries.remove(downloadUrl);
				m_downloadingEntries.put(downloadUrl,entry);

				// The task reports back to this object, with the URL as the id that the callbacks
				// use.
				final AFNetwork.DownloadImageAsyncTask  task = new AFNetwork.DownloadImageAsyncTask (this, downloadUrl);
				task.execute(downloadUrl);
			}
		}
	}

	/**
	 * Returns a bitmap only while the whole request is in Success, so it returns null before then,
	 * after a failure and after finish(), even for a URL that downloaded.
	 */
	public Bitmap getImageBitmapForUrl(String url) {
		synchronized (this) {
			try {
				AFImageRequestEntry entry = m_successfulEntries.get(url);
				if ((entry != null) && (m_state == AFImageRequestState.AFImageRequestSuccess)) {
					return entry.m_bitmap;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	@Override
	public void onDownloadCancelled(String downloadId) {
		
	}

	@Override
	public void onDownloadException(String downloadId, Exception exn) {
		this.onDownloadFailure(downloadId);
	}

	/**
	 * The first failure ends the request: the state becomes Failure and every queued listener is
	 * told. Nothing here calls download() again, so URLs still queued are not fetched.
	 */
	@Override
	public void onDownloadFailure(String downloadId) {
		synchronized(this) {
			af_Log.d(CLASS_TAG, "error downloading image from " + downloadId);

			try {
				AFImageRequestEntry entry = m_downloadingEntries.get(downloadId);
				if (entry != null) {
					m_downloadingEntries.remove(downloadId);
					m_failedEntries.put(downloadId, entry);
					entry.m_bitmap = null;

					if ((m_state != AFImageRequestState.AFImageRequestSuccess)
							&& (m_state != AFImageRequestState.AFImageRequestFailure)
							&& (m_state != AFImageRequestState.AFImageRequestFinished)) {
						m_state = AFImageRequestState.AFImageRequestFailure;

						if (m_listeners != null && !m_listeners.isEmpty()) {							
							AFImageRequestEvents listener = null;
							// remove() throws NoSuchElementException once the queue is empty,
							// which ends the loop. Listeners run while this monitor is held.
							do {
								try {
									listener = m_listeners.remove();	
								} catch (NoSuchElementException e) {
									
									listener = null;
								}
								if (listener != null) {
									listener.onImageRequestFailure(this);
								}
							} while (listener != null);
						}
					}
				}
			} catch (Exception e) {
				
			}
		}
	}

	@Override
	public void onDownloadSuccess(String downloadId, Bitmap bitmap) {
		synchronized(this) {
			try {
				AFImageRequestEntry entry = m_downloadingEntries.get(downloadId);
				if (entry != null) {
					m_downloadingEntries.remove(downloadId);
					m_successfulEntries.put(downloadId, entry);
					entry.m_bitmap = bitmap;

					if ((m_state != AFImageRequestState.AFImageRequestSuccess)
							&& (m_state != AFImageRequestState.AFImageRequestFailure)
							&& (m_state != AFImageRequestState.AFImageRequestFinished)) {
						// The request succeeds only when nothing is queued and nothing is in
						// flight; otherwise the next download starts, re-entering this object's
						// monitor.
						if (m_entries.isEmpty() && m_downloadingEntries.isEmpty()) {
							m_state = AFImageRequestState.AFImageRequestSuccess;

							if (m_listeners != null && !m_listeners.isEmpty()) {
								af_Log.d(CLASS_TAG, "notify success, downloaded assets: " +
									m_successfulEntries.size());
								
								AFImageRequestEvents listener = null;
								do {
									try {
										listener = m_listeners.remove();
									} catch (NoSuchElementException e) {
										
										listener = null;
									}
									if (listener != null) {
										listener.onImageRequestSuccess(this);
									}
								} while (listener != null);
							}
						} else {
							this.download();
						}
					}
				}
			} catch (Exception e) {
				
			}
		}
	}
}
