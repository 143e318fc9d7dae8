// Stand-in for Capacitor's PluginHandle (the Capacitor runtime is not served here): creates and loads one plugin
// and invokes its @PluginMethod methods by name.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;

public class PluginHandle {
    private final String id;
    private final Plugin instance;

    public PluginHandle(Bridge bridge, Class<? extends Plugin> type) throws ReflectiveOperationException {
        CapacitorPlugin annotation = type.getAnnotation(CapacitorPlugin.class);
        // A class without @CapacitorPlugin is keyed by its simple name here, whereas Capacitor
        // refuses to load it.
        id = annotation != null ? annotation.name() : type.getSimpleName();
        instance = type.getDeclaredConstructor().newInstance();
        instance.setBridge(bridge);
        instance.load();
    }

    public String getId() { return id; }

    public Plugin getInstance() { return instance; }

    public void invoke(String methodName, PluginCall call) throws ReflectiveOperationException {
        for (Method method : instance.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                method.invoke(instance, call);
                return;
            }
        }
        throw new NoSuchMethodException("No method " + methodName + " found for plugin " + id);
    }
}
