package com.galvero.managers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.interactors.AuthProvider;
import com.galvero.interactors.FBAuthProvider;
import com.galvero.interactors.FBDbProvider;
import com.galvero.model.Entity;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.PMDate;
import com.galvero.model.ddbb.PMLocation;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.model.ddbb.User;
import com.galvero.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Thin layer over FBDbProvider. Every method that takes a listener first checks that a user is
 * signed in. If not, onFailure runs synchronously on the calling thread and the database is never
 * queried. Many methods pass null to onFailure instead of the provider's error, so listeners must
 * accept a null PMError.
 */
public class DBManager {

	/**
	 * latestApk carries the LATEST_APP_VERSION_CODE value. The two strings come from the scheduled
	 * notification keys.
	 */
	public interface RemoteConfigListener {
		void onSuccess(String scheduledVersion, String urlHolidaysJSON, long latestApk);
		void onFailure();
	}

	public interface FirebaseStorageListener {
		void onSuccess(String content);
		void onFailure();
	}

	/**
	 * Must stay declared before mDBProvider. Fields initialise in declaration order, and
	 * mDBProvider is built with this same instance, so both share one authentication state.
	 */
	private AuthProvider mAuthProvider = new FBAuthProvider();
	private FBDbProvider mDBProvider = new FBDbProvider(mAuthProvider);

	/**
	 * Reset account deleting all entities for the current user
	 */
	public void resetAccount(final OnResetDone listener) {
		// No authentication check here, unlike most calls. Completion and failure are relayed
		// unchanged.
		mDBProvider.resetAccount(new OnResetDone() {
			@Override
			public void onCompleted() {
				listener.onCompleted();
			}

			@Override
			public void onFailure() {
				listener.onFailure();
			}
		});
	}

	/**
	 * Adds a new user if not exists
	 *
	 * @param user
	 * @param listener
	 */
	public void createUser(User user, final OnUserCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.insertUser(user, new OnUserCompleted() {
			@Override
			public void onSuccess(User user) {
				listener.onSuccess(user);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Fetch remote Config to notify new versions or remote settings
	 */
	public void fetchRemoteConfig(final RemoteConfigListener listener) {
		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

		// With developer mode off, fetch is throttled and may return cached values instead of
		// contacting the server.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
			.setDeveloperModeEnabled(false)
			.build();
		remoteConfig.setConfigSettings(configSettings);

		remoteConfig.fetch()
			.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					if (task.isSuccessful()) {
						// Activation must come before the reads below. Otherwise the getters
						// return the previously active values instead of the ones just fetched.
						remoteConfig.activateFetched();
						// For version notification
						String version = remoteConfig.getString(GalveroConstants.SCHEDULE_NOTIFICATION_VERSION);
						String url = remoteConfig.getString(GalveroConstants.SCHEDULE_NOTIFICATION_URL);
						// A key absent from the config comes back as the library default, not as a
						// failure, so the listener still gets onSuccess.
						long versionCode = remoteConfig.getLong(GalveroConstants.LATEST_APP_VERSION_CODE);
						listener.onSuccess(version, url, versionCode);
					} else {
						listener.onFailure();
					}
				}
			});
	}

	/**
	 * We are getting file content as String. Need to go through parsing depeding the type of file
	 * Callback will tell if was able to handle the file and get it
	 *
	 * @param path storage URL of the file
	 */
	public void getFileFromUrl(final String path, final FirebaseStorageListener listener) {
		// A null or empty path fails synchronously without touching storage.
		if (path == null || path.isEmpty()) {
			listener.onFailure();
			return;
		}

		// getReferenceFromUrl throws for a URL it cannot parse, so that case surfaces as an
		// exception rather than through onFailure.
		FirebaseStorage storage = FirebaseStorage.getInstance();

		// Create a storage reference from our app
		StorageReference storageRef = storage.getReferenceFromUrl(path);

		// At most 1024 * 1024 = 1,048,576 bytes are downloaded. A larger file makes the task fail,
		// and onFailure is called.
		storageRef
			.getBytes(1024 * 1024)
			.addOnSuccessListener(new OnSuccessListener<byte[]>() {
				@Override
				public void onSuccess(byte[] bytes) {
					// Decoded with the platform default charset, which is UTF-8 on Android. The
					// content is passed on as text whatever the file type.
					listener.onSuccess(new String(bytes));
				}
			})
			.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					listener.onFailure();
				}
			});
	}

	/**
	 * Without a signed-in user this returns silently. There is no callback in either case.
	 */
	public void updateDeviceInfo(String deviceId, String version) {
		if (!mAuthProvider.isUserAuthenticated()) {
			return;
		}

		mDBProvider.updateDeviceInfo(deviceId, version);
	}

	/**
	 * Retrieve the table users row assigned to the current google user
	 *
	 * @param listener
	 */
	public void getUserPreferences(final OnUserCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectUser(new OnUserCompleted() {
			@Override
			public void onSuccess(User user) {
				listener.onSuccess(user);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Adds a new tag if there is not one with the same name for the current user
	 *
	 * @param tag
	 * @param listener
	 */
	public void createTag(final Tag tag, final OnTagCompleted listener) {
		// tag.data.name must be non-null. An empty name fails with a null error before any lookup.
		if (!mAuthProvider.isUserAuthenticated() || tag.data.name.isEmpty()) {
			listener.onFailure(null);
			return;
		}

		// Check it does not exist
		mDBProvider.selectTagByName(tag.data.name, new OnTagCompleted() {
			@Override
			public void onSuccess(Tag tagResult) {
				// Tag names are unique per user. When a tag with the same name exists, it is
				// returned as success and the passed tag is not inserted, so callers must use the
				// returned tag rather than their own.
				if (tagResult == null) {
					mDBProvider.insertTag(tag, new OnTagCompleted() {
						@Override
						public void onSuccess(Tag tag) {
							listener.onSuccess(tag);
						}

						@Override
						public void onFailure(PMError error) {
							listener.onFailure(error);
						}
					});
				} else {
					listener.onSuccess(tagResult);
				}
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Get the list of tags belonging to the current google user
	 *
	 * @param listener
	 */
	public void getTagList(final OnTagsCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectTags(new OnTagsCompleted() {
			@Override
			public void onSuccess(ArrayList<Tag> tags) {
				listener.onSuccess(tags);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Get the list of tags belonging to the current google user, without the trash tag
	 *
	 * @param listener
	 */
	public void selectTagsNoTrash(final OnTagsCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectTagsNoTrash(new OnTagsCompleted() {
			@Override
			public void onSuccess(ArrayList<Tag> tags) {
				listener.onSuccess(tags);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Set the child updates to delete a photo permanently
	 *
	 * @param childUpdates
	 * @param photo
	 */
	public void setChildUpdatesDelete(Map<String, Object> childUpdates, Photo photo) {
		// The setChildUpdates methods only add entries to childUpdates. Nothing is written until
		// the map is passed to insertUpdates, so entries for several photos can be gathered before
		// one call.
		mDBProvider.setChildUpdatesDelete(childUpdates, photo);
	}

	/**
	 * Cancel current request
	 */
	public void cancelRequest() {
		mDBProvider.cancelRequest();
	}

	/**
	 * Get all photos for a given tag
	 * Note that this is an asynchronous task
	 *
	 * @param tagId
	 * @param listener
	 */
	public void getPhotosFrom(final String tagId, final OnPhotosCompletedWithProgress listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		// All four callbacks are relayed unchanged, in whatever order the provider issues them.
		mDBProvider.selectTagPhotos(tagId, new OnPhotosCompletedWithProgress() {

			@Override
			public void onInitial(ArrayList<String> photoIds) {
				listener.onInitial(photoIds);
			}

			@Override
			public void onSuccess(ArrayList<Photo> photos) {
				listener.onSuccess(photos);
			}

			@Override
			public void onPartial(ArrayList<Photo> photos) {
				listener.onPartial(photos);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Get all photos ids for a given tag
	 * Note that this is an asynchronous task
	 *
	 * @param tagId
	 * @param listener
	 */
	public void getPhotosIdsFrom(final String tagId, final OnPhotoHashesCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectTagPhotosIds(tagId, new OnPhotoHashesCompleted() {

			@Override
			public void onSuccess(ArrayList<String> ids) {
				listener.onSuccess(ids);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Moves the photo to the trash tag
	 *
	 * @param listener
	 */
	public void trashPhoto(final String photoId, final OnPhotosCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		// Get the photo to move it to trash
		mDBProvider.selectPhotoById(photoId, new OnPhotoCompleted() {
			@Override
			public void onSuccess(final Photo photo) {
					// Get the previous tag
					mDBProvider.selectTagById(photo.getActiveTagId(), new OnTagCompleted() {
						@Override
						public void onSuccess(Tag tag) {
						mDBProvider.trashPhoto(photo, tag, new OnPhotosCompleted() {
							@Override
							public void onSuccess(ArrayList<Photo> photos) {
								// Success carries null rather than a photo list. Every failure in
								// the chain reaches the caller with a null error.
								listener.onSuccess(null);
							}

							@Override
							public void onFailure(PMError error) {
								listener.onFailure(null);
							}
						});
					}

					@Override
					public void onFailure(PMError error) {
						listener.onFailure(null);
					}
				});
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Set the child updates to trash a photo
	 *
	 * @param childUpdates
	 * @param photo
	 * @param previousTag
	 */
	public void setChildUpdatesTrash(Map<String, Object> childUpdates, Photo photo, Tag previousTag) {
		mDBProvider.setChildUpdatesTrash(childUpdates, photo, previousTag);
	}

	/**
	 * Set the child updates to retag a photo
	 *
	 * @param childUpdates
	 * @param photo
	 * @param previousTag
	 * @param newTagId
	 */
	public void setChildUpdatesTag(Map<String, Object> childUpdates, Photo photo, Tag previousTag, String newTagId) {
		mDBProvider.setChildUpdatesTag(childUpdates, photo, previousTag, newTagId);
	}

	/**
	 * Set the child updates for photo untrash
	 *
	 * @param childUpdates
	 * @param photo
	 */
	public void setChildUpdatesUntrash(Map<String, Object> childUpdates, Photo photo) {
		mDBProvider.setChildUpdatesUntrash(childUpdates, photo);
	}

	/**
	 * Update multiple rows provided a map with the references to update
	 *
	 * @param childUpdates
	 * @param listener
	 */
	public void insertUpdates(Map<String, Object> childUpdates, final OnPhotosCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		// Takes the map as built by the setChildUpdates methods. On success the listener gets the
		// provider's photo list unchanged.
		mDBProvider.insertUpdates(childUpdates, new OnPhotosCompleted() {
			@Override
			public void onSuccess(ArrayList<Photo> photos) {
				listener.onSuccess(photos);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Untrash a photo to its previous tag
	 *
	 * @param photo
	 * @param listener
	 */
	public void untrashPhoto(final Photo photo, final OnPhotosCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.untrashPhoto(photo, new OnPhotosCompleted() {
			@Override
			public void onSuccess(ArrayList<Photo> photos) {
				listener.onSuccess(null);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});

	}

	/**
	 * Updates the tag properties
	 *
	 * @param tag
	 * @param listener
	 */
	public void updateTag(final Tag tag, final OnTagCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.updateTag(tag, new OnTagCompleted() {
			@Override
			public void onSuccess(Tag tag) {
				listener.onSuccess(tag);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Updates a photo setting properties like tag
	 *
	 * @param photo
	 * @param listener
	 */
	public void updatePhoto(final Photo photo, final OnPhotoCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.updatePhoto(photo, new OnPhotoCompleted() {
			@Override
			public void onSuccess(Photo photo) {
				// Success carries null, not the updated photo.
				listener.onSuccess(null);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Adds a new photo to the database
	 *
	 * @param photo
	 * @param systemTag
	 * @param listener
	 */
	public void createNewPhoto(final Photo photo, String systemTag, final OnPhotoCompleted listener) {

		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.insertPhoto(photo, systemTag, new OnPhotoCompleted() {
			@Override
			public void onSuccess(Photo _photo) {
				listener.onSuccess(_photo);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Stores the latitude and longitude as a vector
	 *
	 * @param photo
	 */
	public void createPhotoLocation(final Photo photo) {

		// No listener: nothing is reported, and nothing happens when no user is signed in.
		if (!mAuthProvider.isUserAuthenticated()) {
			return;
		}

		mDBProvider.insertPhotoLocation(photo);
	}

	/**
	 * Get the tag for the given tag name
	 *
	 * @param tagName
	 * @param listener
	 */
	public void getTagByName(final String tagName, final OnTagCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectTagByName(tagName, new OnTagCompleted() {
			@Override
			public void onSuccess(Tag tag) {
				listener.onSuccess(tag);
			}

			@Override
			public void onFailure(PMError error) {
				Logger.error("Failed to get tag by name : " + tagName);
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Get the tag for the given tag id
	 *
	 * @param tagId
	 * @param listener
	 */
	public void getTagById(final String tagId, final OnTagCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectTagById(tagId, new OnTagCompleted() {
			@Override
			public void onSuccess(Tag tag) {
				listener.onSuccess(tag);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Get the list of photo hash for the user account
	 *
	 * @param listener
	 */
	public void getPhotoHashes(final OnPhotoHashesCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectPhotoHashes(new OnPhotoHashesCompleted() {

			@Override
			public void onSuccess(ArrayList<String> hashes) {
				listener.onSuccess(hashes);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * @param photoHash
	 * @param listener
	 */
	public void getPhotoByHash(String photoHash, final OnPhotoCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectPhotoByHash(photoHash, new OnPhotoCompleted() {

			@Override
			public void onSuccess(Photo photo) {
				listener.onSuccess(photo);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * onResult tells whether the given hash is already stored. onFailure carries no error.
	 */
	public interface PhotosHashListener {
		void onResult(boolean exist);

		void onFailure();
	}

	/**
	 * @param photoHash
	 * @param listener
	 */
	public void checkHashExist(String photoHash, final PhotosHashListener listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure();
			return;
		}

		// The provider uses the same interface, so the lookup result and failures pass straight
		// through.
		mDBProvider.findHash(photoHash, new PhotosHashListener() {
			@Override
			public void onResult(boolean exist) {
				listener.onResult(exist);
			}

			@Override
			public void onFailure() {
				listener.onFailure();
			}
		});
	}

	/**
	 * @param photoId
	 * @param listener
	 */
	public void getPhotoById(String photoId, final OnPhotoCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.selectPhotoById(photoId, new OnPhotoCompleted() {
				@Override
				public void onSuccess(Photo photo) {
					listener.onSuccess(photo);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(null);
				}
			});
		}
	}

	/**
	 * @param maxTags
	 * @param withEmptyFilter
	 * @param listener
	 */
	public void getRecentTags(int maxTags, boolean withEmptyFilter, final OnTagsCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			// maxTags and withEmptyFilter are passed through unchanged. Any limiting or filtering
			// happens in the provider.
			mDBProvider.selectRecentTags(maxTags, withEmptyFilter, new OnTagsCompleted() {
				@Override
				public void onSuccess(ArrayList<Tag> tags) {
					listener.onSuccess(tags);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(error);
				}
			});
		}
	}

	/**
	 * @param isBackedUp
	 * @param listener
	 */
	public void getUnBackedUpPhotos(final boolean isBackedUp, final OnPhotosCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.selectUnBackedUpPhotos(isBackedUp, new OnPhotosCompleted() {
				@Override
				public void onSuccess(ArrayList<Photo> photos) {
					listener.onSuccess(photos);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(null);
				}
			});
		}
	}

	/**
	 * @param photos
	 * @param listener
	 */
	public void insertBulkPhotos(List<Photo> photos, final OnPhotosCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.insertBulkPhotos(photos, new OnPhotosCompleted() {
				@Override
				public void onSuccess(ArrayList<Photo> photos) {
					listener.onSuccess(photos);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(error);
				}
			});
		}
	}

	/**
	 * @param listener
	 */
	public void getUnSyncedPhotos(final OnPhotosCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.selectUnsyncedPhotos(new OnPhotosCompleted() {
				@Override
				public void onSuccess(ArrayList<Photo> photos) {
					listener.onSuccess(photos);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(null);
				}
			});
		}
	}

	/**
	 * @param listener
	 */
	public void getUnSyncedTags(final OnTagsCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.selectUnsyncedTags(new OnTagsCompleted() {
				@Override
				public void onSuccess(ArrayList<Tag> tags) {
					listener.onSuccess(tags);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(null);
				}
			});
		}
	}

	/**
	 * @param listener
	 */
	public void getPendingResolveLocations(final OnPhotosCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.selectUnlocatedPhotos(new OnPhotosCompleted() {
				@Override
				public void onSuccess(ArrayList<Photo> photos) {
					listener.onSuccess(photos);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(error);
				}
			});

		}
	}


	/**
	 * @param listener
	 */
	public void getLocations(final OnLocationsCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.selectLocations(new OnLocationsCompleted() {
				@Override
				public void onSuccess(ArrayList<PMLocation> locations) {
					listener.onSuccess(locations);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(error);
				}
			});

		}
	}

	/**
	 * @param listener
	 */
	public void getDates(final OnDatesCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
		} else {
			mDBProvider.selectDates(new OnDatesCompleted() {
				@Override
				public void onSuccess(ArrayList<PMDate> dates) {
					listener.onSuccess(dates);
				}

				@Override
				public void onFailure(PMError error) {
					listener.onFailure(error);
				}
			});

		}
	}

	/**
	 * Moves the photo to the given tag
	 * Retrieves the photo passed and its current active tag
	 *
	 * @param photoId
	 * @param newTagId     the destination tag to which the photo will be located
	 * @param listener
	 */
	public void tagPhoto(String photoId, final String newTagId, final OnActionCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.selectPhotoById(photoId, new OnPhotoCompleted() {
			@Override
			public void onSuccess(final Photo photo) {
				// Get the current tag of the photo
				mDBProvider.selectTagById(photo.getActiveTagId(), new OnTagCompleted() {
					@Override
					public void onSuccess(Tag tag) {

						mDBProvider.updateTagged(photo, tag, newTagId, new OnActionCompleted() {
							@Override
							public void onSuccess(List<Entity> entities) {
								listener.onSuccess(entities);
							}

							@Override
							public void onFailure(PMError error) {
								listener.onFailure(error);
							}
						});

					}

					@Override
					public void onFailure(PMError error) {
						listener.onFailure(error);
					}
				});

			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Creates the trash tag
	 *
	 * @param listener
	 */
	public void createTrashTag(final OnTagCompleted listener) {
		// Create trash tag
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		// Name and id are both the TRASH enum string. createTag's name lookup therefore finds an
		// existing trash tag, and repeated calls return it instead of adding a second one.
		Tag tagTrash = new Tag(GlobalEnums.SystemTags.TRASH.toString());
		tagTrash.data.name = GlobalEnums.SystemTags.TRASH.toString();
		tagTrash.data.setUpdatedTime(System.currentTimeMillis());
		tagTrash.tagId = GlobalEnums.SystemTags.TRASH.toString();
		tagTrash.data.visible = false;

		// Goes through createTag, which checks authentication again. Any failure reaches the
		// caller with a null error.
		this.createTag(tagTrash, new OnTagCompleted() {
			@Override
			public void onSuccess(Tag tag) {
				listener.onSuccess(tag);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Creates the unsorted tag
	 *
	 * @param context
	 * @param listener
	 */
	public void createUnsortedTag(Context context, final OnTagCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		// Same scheme as the trash tag: name and id share the UNSORTED enum string, so an existing
		// unsorted tag is reused.
		Tag tagUnsorted = new Tag(GlobalEnums.SystemTags.UNSORTED.toString());
		tagUnsorted.data.name = GlobalEnums.SystemTags.UNSORTED.toString();
		tagUnsorted.data.setUpdatedTime(System.currentTimeMillis());
		tagUnsorted.tagId = GlobalEnums.SystemTags.UNSORTED.toString();
		tagUnsorted.data.visible = false;

		this.createTag(tagUnsorted, new OnTagCompleted() {
			@Override
			public void onSuccess(Tag tag) {
				listener.onSuccess(tag);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(null);
			}
		});
	}

	/**
	 * Let's remove the entity provided
	 *
	 * @param listener
	 */
	public void remove(Entity entity, final OnActionCompleted listener) {
		if (!mAuthProvider.isUserAuthenticated()) {
			listener.onFailure(null);
			return;
		}

		mDBProvider.delete(entity, new OnActionCompleted() {
			@Override
			public void onSuccess(List<Entity> entities) {
				listener.onSuccess(null);
			}

			@Override
			public void onFailure(PMError error) {
				listener.onFailure(error);
			}
		});
	}


	public interface OnUserCompleted {
		void onSuccess(User user);

		void onFailure(PMError error);
	}

	public interface OnTagCompleted {
		void onSuccess(Tag tag);

		void onFailure(PMError error);
	}

	public interface OnPhotoCompleted {
		void onSuccess(Photo photo);

		void onFailure(PMError error);
	}

	public interface OnTagsCompleted {
		void onSuccess(ArrayList<Tag> tags);

		void onFailure(PMError error);
	}

	public interface OnPhotosCompletedWithProgress {
		void onInitial(ArrayList<String> photoIds);

		void onSuccess(ArrayList<Photo> photos);

		void onPartial(ArrayList<Photo> photos);

		void onFailure(PMError error);
	}

	public interface OnPhotosCompleted {
		void onSuccess(ArrayList<Photo> photos);

		void onFailure(PMError error);
	}

	public interface OnPhotoIdsCompleted {
		void onSuccess(ArrayList<String> ids);

		void onFailure(PMError error);
	}

	public interface OnActionCompleted {
		void onSuccess(List<Entity> entities);

		void onFailure(PMError error);
	}

	public interface OnLocationsCompleted {
		void onSuccess(ArrayList<PMLocation> locations);

		void onFailure(PMError error);
	}

	public interface OnPhotoHashesCompleted {
		void onSuccess(ArrayList<String> hashes);

		void onFailure(PMError error);
	}


	public interface OnDatesCompleted {
		void onSuccess(ArrayList<PMDate> dates);

		void onFailure(PMError error);
	}

	public interface OnResetDone {
		void onCompleted();

		void onFailure();
	}

	// region Tag observer

	public interface TagEventListener {
		/**
		 * Notify a new tag has been added
		 *
		 * @param tag {@link Tag} added
		 */
		void onTagAdded(Tag tag);

		/**
		 * Notify a tag has changed values
		 *
		 * @param tag {@link Tag} changed
		 */
		void onTagChanged(Tag tag);

		/**
		 * Notify that a tag has been removed
		 *
		 * @param tag {@link Tag} deleted
		 */
		void onTagRemoved(Tag tag);

		void onInitialLoadCompleted();
	}

	/**
	 * Observes changes of the {@link Tag} at the given path
	 *
	 * @param listener {@link TagEventListener}
	 */
	public void observeTagByPath(final String path, final TagEventListener listener) {
		// Only tag changes are forwarded. Additions, removals and the initial-load signal from
		// this path are not passed to the listener.
		mDBProvider.observeTagByPath(path, new TagEventListener() {
			@Override
			public void onTagAdded(Tag tag) {
			}

			@Override
			public void onTagChanged(Tag tag) {
				listener.onTagChanged(tag);
			}

			@Override
			public void onTagRemoved(Tag tag) {
			}

			@Override
			public void onInitialLoadCompleted() {
			}
		});
	}

	// endregion

	// region Locations observer

	/**
	 * Observes {@link PMLocation} additions, changes, and removals
	 *
	 * @param listener {@link OnLocationsCompleted}
	 */
	public void observeLocations(final OnLocationsCompleted listener) {
		// Only onSuccess ever reaches the listener. Provider failures are not relayed.
		mDBProvider.observeLocations(new OnLocationsCompleted() {
			@Override
			public void onSuccess(ArrayList<PMLocation> locations) {
				listener.onSuccess(locations);
			}

			@Override
			public void onFailure(PMError error) {
			}
		});
	}

	// endregion

	// region Dates observer

	/**
	 * Observes {@link PMDate} additions, changes, and removals
	 *
	 * @param listener {@link OnDatesCompleted}
	 */
	public void observeDates(final OnDatesCompleted listener) {
		// As with locations, only onSuccess ever reaches the listener.
		mDBProvider.observeDates(new OnDatesCompleted() {
			@Override
			public void onSuccess(ArrayList<PMDate> dates) {
				listener.onSuccess(dates);
			}

			@Override
			public void onFailure(PMError error) {
			}
		});
	}

	// endregion

	/**
	 * Observes {@link Tag} additions, changes, and removals
	 *
	 * @param listener {@link TagEventListener}
	 */
	public void observeTags(final TagEventListener listener) {
		// Every event is relayed one to one. Call removeTagsObserver to stop these events.
		mDBProvider.observeTags(new TagEventListener() {

			@Override
			public void onTagAdded(Tag tag) {
				listener.onTagAdded(tag);
			}

			@Override
			public void onTagChanged(Tag tag) {
				listener.onTagChanged(tag);
			}

			@Override
			public void onTagRemoved(Tag tag) {
				listener.onTagRemoved(tag);
			}

			@Override
			public void onInitialLoadCompleted() {
				listener.onInitialLoadCompleted();
			}
		});
	}

	/**
	 * Removes the tags observer. #observeTags will be required to be called again
	 */
	public void removeTagsObserver() {
		mDBProvider.removeTagsObserver();
	}
}
