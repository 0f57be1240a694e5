/*
 * Keeps records of downloaded assets in Realm's default database and edits them by id. The
 * constructor initializes Realm and installs the default configuration, so it must run before any
 * other method opens Realm.getDefaultInstance(). Each writer opens the default instance and runs
 * one transaction. It looks up records through findAllById, changes only the first match, and does
 * nothing when no record has the id. The methods that touch Realm are synchronized on the store,
 * so calls on one store run one at a time.
 */
package com.telrorix.shield.downloads;

import android.content.Context;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AssetRealmStore {

    /**
     * With deleteRealmIfMigrationNeeded, a changed schema for the stored classes wipes every saved
     * record instead of migrating it.
     */
    AssetRealmStore(Context context) {
        Realm.init(context);
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(realmConfig);
    }

    private RealmQuery<AssetData> queryById(Realm realm, String id) {
        return realm.where(AssetData.class).equalTo("id", id);
    }

    /**
     * Always creates a new record without looking for an existing one. Saving the same id twice
     * therefore leaves two records, and the update and delete methods below then reach only
     * whichever record the query returns first.
     */
    public synchronized void saveAsset(String id, String title, String extra, String url, String localFileUri, String language, String quality, Double downloadProgress, Long expiryDate, String downloadId) {
        Realm.getDefaultInstance().executeTransaction(r -> insertAsset(id, title, extra, url, localFileUri, language, quality, downloadProgress, expiryDate, downloadId, r));
    }

    /**
     * Fields not passed here, such as download state, play time, offline license, images and
     * subtitles, keep their defaults until the matching update method writes them.
     */
    private static void insertAsset(String id, String title, String extra, String url, String localFileUri, String language, String quality, Double downloadProgress, Long expiryDate, String downloadId, Realm r) {
        AssetData data = r.createObject(AssetData.class);

        data.setId(id);
        data.setTitle(title);
        data.setExtra(extra);
        data.setUrl(url);
        data.setLocalFileUri(localFileUri);
        data.setLanguage(language);
        data.setQuality(quality);
        data.setDownloadProgress(downloadProgress);
        data.setExpiryDate(expiryDate);
        data.setDownloadId(downloadId);
    }

    /**
     * Removes at most one record, so with duplicates for an id one call deletes only the first
     * match.
     */
    synchronized void deleteAsset(String id) {
        RealmResults<AssetData> assets = findAllById(Realm.getDefaultInstance(), id);
        Realm.getDefaultInstance().executeTransaction(realm -> deleteFirstResult(assets, realm));
    }

    private static void deleteFirstResult(RealmResults<AssetData> assets, Realm realm) {
        Iterator<AssetData> iterator = assets.iterator();

        // An id with no record leaves the database unchanged.
        if (iterator.hasNext()) {
            assets.deleteFirstFromRealm();
        }
    }

    /**
     * A null list means no filter and returns every record. Otherwise each state is turned into
     * its enum name because the query compares the string field downloadState. A list of two
     * states becomes an array of their two names, and a null entry stays null.
     */
    synchronized List<AssetData> queryAssets(List<DownloadState> downloadStates, boolean copyFromRealm) {
        List<AssetData> retVal = new ArrayList<>();
        String[] states = null;

        if (downloadStates != null) {
            states = new String[downloadStates.size()];

            for (int i = 0; i < downloadStates.size(); i++) {
                states[i] = downloadStates.get(i) != null ? downloadStates.get(i).name() : null;
            }
        }

        final Realm realm = Realm.getDefaultInstance();
        final RealmQuery<AssetData> realmQuery = realm.where(AssetData.class);

        if (states != null) {
            realmQuery.in("downloadState", states);
        }

        final RealmResults<AssetData> realmAssets = realmQuery.findAll();
        final Iterator<AssetData> iterator = realmAssets.iterator();

        while (iterator.hasNext()) {
            AssetData assetData = iterator.next();
            // copyFromRealm gives detached objects that keep their values after the Realm changes
            // and can be read on another thread. Without copying, the list holds live managed
            // objects tied to this thread's Realm.
            if (copyFromRealm) {
                retVal.add(realm.copyFromRealm(assetData));
            } else {
                retVal.add(assetData);
            }
        }

        return retVal;
    }

    /**
     * Passes a null play time so only the expiry date is written.
     */
    void updateExpiryDate(String id, Long expiryDate) {
        updateExpiryAndPlayTime(id, expiryDate, null);
    }

    synchronized void updateExpiryAndPlayTime(String id, Long expiryDate, Long playTime) {
        Realm.getDefaultInstance().executeTransaction(r -> applyExpiryAndPlayTime(id, expiryDate, playTime, r));
    }

    /**
     * The expiry date is written even when null, which clears it, while a null play time leaves
     * the stored one unchanged.
     */
    private void applyExpiryAndPlayTime(String id, Long expiryDate, Long playTime, Realm r) {
        RealmResults<AssetData> realmAssets = findAllById(r, id);
        Iterator<AssetData> iterator = realmAssets.iterator();

        if (iterator.hasNext()) {
            AssetData data = iterator.next();
            data.setExpiryDate(expiryDate);
            if (playTime != null) {
                data.setPlayTime(playTime);
            }
        }
    }

    /**
     * Progress and state are set in the same transaction, so readers never see new progress with
     * an old state.
     */
    synchronized void updateProgress(String id, Double progress, DownloadState state) {
        Realm.getDefaultInstance().executeTransaction(r -> applyProgress(id, progress, state, r));
    }

    private void applyProgress(String id, Double progress, DownloadState state, Realm r) {
        RealmResults<AssetData> realmAssets = findAllById(r, id);
        Iterator<AssetData> iterator = realmAssets.iterator();

        if (iterator.hasNext()) {
            AssetData data = iterator.next();
            data.setDownloadProgress(progress);
            data.setDownloadState(state);
        }
    }

    synchronized void updateOfflineLicense(String id, String offlineLicense) {
        Realm.getDefaultInstance().executeTransaction(r -> applyOfflineLicense(id, offlineLicense, r));
    }

    private void applyOfflineLicense(String id, String offlineLicense, Realm r) {
        RealmResults<AssetData> realmAssets = findAllById(r, id);
        Iterator<AssetData> iterator = realmAssets.iterator();

        if (iterator.hasNext()) {
            AssetData data = iterator.next();
            data.setOfflineLicense(offlineLicense);
        }
    }

    synchronized void updateExtraData(String id, String extra) {
        Realm.getDefaultInstance().executeTransaction(r -> applyExtraData(id, extra, r));
    }

    private void applyExtraData(String id, String extra, Realm r) {
        RealmResults<AssetData> realmAssets = findAllById(r, id);
        Iterator<AssetData> iterator = realmAssets.iterator();

        if (iterator.hasNext()) {
            iterator.next().setExtra(extra);
        }
    }

    synchronized void updateImagesAndSubtitles(String id, Map<String, String> images, Map<String, String> subtitles) {
        Realm.getDefaultInstance().executeTransaction(r -> applyImagesAndSubtitles(id, images, subtitles, r));
    }

    /**
     * Both maps are stored as JSON text through Gson. For example, a map with the single entry
     * poster to a.jpg is stored as {"poster":"a.jpg"}, and a null map becomes the text null.
     */
    private void applyImagesAndSubtitles(String id, Map images, Map subtitles, Realm r) {
        RealmResults<AssetData> realmAssets = findAllById(r, id);
        Iterator<AssetData> iterator = realmAssets.iterator();

        if (iterator.hasNext()) {
            AssetData data = iterator.next();
            Gson gson = new Gson();
            data.setImages(gson.toJson(images));
            data.setSubtitles(gson.toJson(subtitles));
        }
    }

    /**
     * Matches the id field exactly; every update and delete path uses only the first of these
     * results.
     */
    private RealmResults<AssetData> findAllById(Realm realm, String id) {
        return queryById(realm, id).findAll();
    }

}
