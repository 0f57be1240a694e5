// Stand-in for React Native's ViewGroupManager: a view manager whose views hold children, with the
// direct events and commands that JS may use.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }
}
