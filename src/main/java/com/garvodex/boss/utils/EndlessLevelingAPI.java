package com.garvodex.boss.utils;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reflection-based wrapper around
 * {@code com.airijko.endlessleveling.api.EndlessLevelingAPI}. BEH never
 * compiles against the EL jar — these calls fail gracefully when EL
 * isn't installed on the server.
 *
 * <ul>
 *   <li>{@link #init()} — resolves the EL singleton on first call.</li>
 *   <li>{@link #isPresent()} — true iff the EL class exists on the
 *       classpath (static metadata only).</li>
 *   <li>{@link #isAvailable()} — true iff the singleton resolved
 *       successfully (i.e. EL is loaded and {@code init} succeeded).</li>
 *   <li>{@link #getPlayerLevel(java.util.UUID)} — current EL level for
 *       a player; -1 if EL is absent or the lookup failed.</li>
 *   <li>{@link #setMobEntityLevelOverride(int, int)} /
 *       {@link #clearMobEntityLevelOverride(int)} — bind / unbind a
 *       per-entity level override on EL's side.</li>
 *   <li>{@link #grantSharedXpInRange(java.util.UUID, double, double)}
 *       — award xp shared around the killer; returns false if EL is
 *       absent.</li>
 *   <li>{@link #registerMobWorldFixedLevelOverride},
 *       {@link #removeMobWorldFixedLevelOverride},
 *       {@link #reloadWorldSettings} — push of mob level overrides into
 *       EL's per-world store.</li>
 * </ul>
 *
 * <p>Every optional method returns a safe fallback when EL is absent
 * (false / -1 / no-op).
 */
public final class EndlessLevelingAPI {

    /**
     * The EL class is named only as a string, so this jar has no compile-time dependency on
     * EndlessLeveling and loads without it.
     */
    private static final String API_CLASS = "com.airijko.endlessleveling.api.EndlessLevelingAPI";

    private static final EndlessLevelingAPI INSTANCE = new EndlessLevelingAPI();

    /**
     * classPresent means something only once classChecked is true; isPresent() runs init() until
     * that happens.
     */
    private volatile boolean classChecked;
    private volatile boolean classPresent;

    /**
     * A non-null instance means init() got through completely. Each Method below may still be null
     * when EL lacks that method, so every caller checks its own handle.
     */
    private volatile Object instance;
    private volatile Method getPlayerLevel;
    private volatile Method setMobEntityLevelOverride;
    private volatile Method clearMobEntityLevelOverride;
    private volatile Method grantSharedXpInRange;
    private volatile Method grantXp;
    private volatile Method registerMobWorldFixedLevelOverride;
    private volatile Method removeMobWorldFixedLevelOverride;
    private volatile Method reloadWorldSettings;

    public static EndlessLevelingAPI get() {
        return INSTANCE;
    }

    /**
     * Synchronized so concurrent callers resolve only once. Every public call retries this while
     * unavailable, so an EL that loads later is still picked up.
     */
    public synchronized void init() {
        if (instance != null) return;

        Class<?> cls;
        try {
            // This tries this class's own loader first, then falls back to the system loader
            // without initializing the class.
            cls = Class.forName(API_CLASS);
        } catch (ClassNotFoundException ignored) {
            try {
                cls = Class.forName(API_CLASS, false, ClassLoader.getSystemClassLoader());
            } catch (ClassNotFoundException ignored2) {
                // A miss never overwrites an earlier positive result, so once classPresent is true
                // it stays true.
                if (!classChecked) {
                    classChecked = true;
                    classPresent = false;
                }
                return;
            }
        }
        classChecked = true;
        classPresent = true;

        try {
            // The static get() is invoked with a null receiver. If it returns null, instance stays
            // null and init() is retried on the next call.
            Method getStatic = cls.getMethod("get");
            Object inst = getStatic.invoke(null);

            getPlayerLevel = findMethod(cls, "getPlayerLevel", UUID.class);
            setMobEntityLevelOverride = findMethod(cls, "setMobEntityLevelOverride", int.class, int.class);
            clearMobEntityLevelOverride = findMethod(cls, "clearMobEntityLevelOverride", int.class);
            grantSharedXpInRange = findMethod(cls, "grantSharedXpInRange", UUID.class, double.class, double.class);
            grantXp = findMethod(cls, "grantXp", UUID.class, double.class);
            registerMobWorldFixedLevelOverride = findMethod(cls, "registerMobWorldFixedLevelOverride",
                    String.class, String.class, int.class, int.class);
            removeMobWorldFixedLevelOverride = findMethod(cls, "removeMobWorldFixedLevelOverride", String.class);
            reloadWorldSettings = findMethod(cls, "reloadWorldSettings");

            // Assigned last, after every handle is set, so isAvailable() never turns true while
            // handles are still being filled in.
            instance = inst;
        } catch (Exception ignored) {
            // Any failure here leaves isPresent() true but isAvailable() false.
            instance = null;
        }
    }

    /**
     * A missing method yields null instead of failing init(), so one absent EL method disables
     * only its own wrapper.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?>... params) {
        try {
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }

    public boolean isPresent() {
        if (!classChecked) init();
        return classPresent;
    }

    public boolean isAvailable() {
        return instance != null;
    }

    /**
     * Returns -1 for a null uuid, a missing method, a non-numeric result or any exception. Other
     * Number types are narrowed with intValue().
     */
    public int getPlayerLevel(UUID uuid) {
        if (!isAvailable()) {
            init();
            if (!isAvailable()) return -1;
        }
        if (getPlayerLevel == null || uuid == null) return -1;
        try {
            Object result = getPlayerLevel.invoke(instance, uuid);
            if (result instanceof Integer) return (Integer) result;
            if (result instanceof Number) return ((Number) result).intValue();
            return -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public boolean setMobEntityLevelOverride(int entityIndex, int level) {
        if (!isAvailable()) {
            init();
            if (!isAvailable()) return false;
        }
        if (setMobEntityLevelOverride == null) return false;
        try {
            setMobEntityLevelOverride.invoke(instance, entityIndex, level);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean clearMobEntityLevelOverride(int entityIndex) {
        if (!isAvailable()) {
            init();
            if (!isAvailable()) return false;
        }
        if (clearMobEntityLevelOverride == null) return false;
        try {
            clearMobEntityLevelOverride.invoke(instance, entityIndex);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Award xp to {@code killerUuid}, shared within {@code radius} blocks.
     *
     * <p>Falls back to {@code grantXp} when EL doesn't expose
     * {@code grantSharedXpInRange} or the shared call fails.
     */
    public boolean grantSharedXpInRange(UUID killerUuid, double totalXp, double radius) {
        if (!isAvailable()) {
            init();
            if (!isAvailable()) return false;
        }
        if (killerUuid == null) return false;
        if (grantSharedXpInRange != null) {
            try {
                grantSharedXpInRange.invoke(instance, killerUuid, totalXp, radius);
                return true;
            } catch (Exception ignored) {
                // Signature mismatch or runtime failure — fall through
                // to the single-target path below.
            }
        }
        // The fallback gives the whole totalXp to the killer alone, and radius is ignored.
        if (grantXp != null) {
            try {
                grantXp.invoke(instance, killerUuid, totalXp);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    public boolean registerMobWorldFixedLevelOverride(String mobTypeId, String world, int min, int max) {
        if (!isAvailable()) {
            init();
            if (!isAvailable()) return false;
        }
        if (registerMobWorldFixedLevelOverride == null) return false;
        if (mobTypeId == null || world == null) return false;
        try {
            Object result = registerMobWorldFixedLevelOverride.invoke(instance, mobTypeId, world, min, max);
            // A non-Boolean result, such as null from a void method, counts as success.
            if (result instanceof Boolean) return (Boolean) result;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean removeMobWorldFixedLevelOverride(String mobTypeId) {
        if (!isAvailable()) {
            init();
            if (!isAvailable()) return false;
        }
        if (removeMobWorldFixedLevelOverride == null) return false;
        if (mobTypeId == null) return false;
        try {
            Object result = removeMobWorldFixedLevelOverride.invoke(instance, mobTypeId);
            // As in register, only an explicit Boolean result can report false.
            if (result instanceof Boolean) return (Boolean) result;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean reloadWorldSettings() {
        if (!isAvailable()) {
            init();
            if (!isAvailable()) return false;
        }
        if (reloadWorldSettings == null) return false;
        try {
            reloadWorldSettings.invoke(instance);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
