/*
 * Wraps the callback-based AsyncStorageModule from React Native async storage in RxJava
 * Observables for reading, removing and writing string pairs. On subscription, each method builds
 * a new module on the app's React context and passes the keys or pairs as bridge arrays. It emits
 * a single value from the module's callback and then completes. None of them emits an error, so
 * storage failures reach callers only as missing values.
 */
package com.telrorix.video.beacon;

import android.util.Log;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.entity.VOID;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.reactnativecommunity.asyncstorage.AsyncStorageModule;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Storage {

    private static final String TAG = Storage.class.getSimpleName();

    private RNDiceAppContext context;

    public Storage(RNDiceAppContext context) {
        this.context = context;
    }

    public Observable<Map<String, String>> getKeys(List<String> keys) {
        return Observable.create(emitter -> {
            AsyncStorageModule storageModule = new AsyncStorageModule(context.getReactApplicationContext());
            // The callback arguments are read as a two-element array whose second element holds
            // the rows, each a two-element [key, value] array; any other shape yields an empty
            // map.
            storageModule.multiGet(JavaOnlyArray.from(keys), error -> {
                HashMap<String, String> result = new HashMap<>();
                if (error != null && error.length == 2) {
                    if (error[1] instanceof WritableNativeArray) {
                        WritableNativeArray writableNativeArray = (WritableNativeArray) error[1];
                        for (int i = 0; i < writableNativeArray.size(); i++) {
                            ReadableNativeArray entry = writableNativeArray.getArray(i) instanceof ReadableNativeArray ? writableNativeArray.getArray(i) : null;
                            if (entry != null && entry.size() == 2) {
                                result.put(entry.getString(0), entry.getString(1));
                            }
                        }
                    }
                }
                // Only the key names are logged, the values hold tokens
                Log.d(TAG, "result: " + result.keySet());
                emitter.onNext(result);
                emitter.onComplete();
            });
        });

    }

    public Observable<VOID> removeKeys(List<String> keys) {
        return Observable.create(emitter -> {
            AsyncStorageModule storageModule = new AsyncStorageModule(context.getReactApplicationContext());
            // The callback arguments are ignored, so a failed removal still emits VOID and
            // completes.
            storageModule.multiRemove(JavaOnlyArray.from(keys), error -> {
                emitter.onNext(new VOID());
                emitter.onComplete();
            });
        });
    }

    public Observable<VOID> storeKeys(Map<String, String> map) {
        return Observable.create(emitter -> {
            AsyncStorageModule storageModule = new AsyncStorageModule(context.getReactApplicationContext());
            // Pairs are packed as an array of two-element [key, value] arrays, the shape that
            // multiSet takes.
            JavaOnlyArray javaOnlyArray = new JavaOnlyArray();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                JavaOnlyArray entryJavaOnlyArray = JavaOnlyArray.from(new ArrayList<>(Arrays.asList(entry.getKey(), entry.getValue())));
                javaOnlyArray.pushArray(entryJavaOnlyArray);
            }
            // As in removeKeys, the outcome of the write is ignored, and VOID is emitted either
            // way.
            storageModule.multiSet(javaOnlyArray, error -> {
                emitter.onNext(new VOID());
                emitter.onComplete();
            });
        });
    }
}
