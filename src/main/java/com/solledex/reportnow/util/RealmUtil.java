/*
 * Holds the app's Realm data access: building the database configuration with schema migrations,
 * compaction and an optional encryption key, opening a per-thread instance, and get-or-create,
 * save and cascading delete helpers for profiles, reports, form records, fields, lookups, logos,
 * geo cache entries and tag profiles. Most queries are scoped to the current server through
 * report.profile.serverUrl compared with the lowercased service URL from AppConfig. The getters
 * create missing rows and delete duplicates, so even reads need a writable realm, and each save
 * method calls its getter inside a transaction and then updates the result. runInTransaction lets
 * these helpers nest inside one write, and getRealmInstance must set up the keyed default
 * configuration before any of them run.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.BaseEntity;
import com.solledex.rForm.realm.FormLogoEntity;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.rForm.realm.FormRecordFieldEntity;
import com.solledex.rForm.realm.GeoInfoEntity;
import com.solledex.rForm.realm.LookupEntity;
import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.rForm.realm.RTagProfileEntity;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.RnElement;

import app.files.FileUtil;
import app.files.JsonHelper;
import helpers.KeyCipher;
import app.files.ValueHolder;

import io.realm.CompactOnLaunchCallback;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.exceptions.RealmFileException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Declared abstract and holds only static members, so it acts as a namespace of helpers; the
 * worker pool below is its only shared state.
 */
public abstract class RealmUtil {
    /**
     * Uses a work-stealing pool on API 24 and up, where Executors.newWorkStealingPool exists, and
     * a cached pool that grows on demand below that. It is created once when the class loads and
     * never shut down here. A Realm instance is confined to the thread that opened it, so tasks on
     * this pool must open their own through getRealmInstance rather than reuse a caller's.
     */
    private static ExecutorService workerExecutor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Executors.newWorkStealingPool() : Executors.newCachedThreadPool();

    /**
     * Get-or-create for one form record of the current server profile, matched by report code and
     * record id. It returns the first match; when none exists it creates one linked to its report.
     * On any exception it logs and returns whatever the holder held at that point. Because it may
     * write, calling it inside a transaction makes any creation or cleanup part of that
     * transaction.
     */
    public static FormRecordEntity getFormRecordEntity(Realm realm, final String reportCode, final String recordId) {
        // The holder carries the entity out of the anonymous transaction bodies, which can only
        // write to effectively final locals through an object.
        final ValueHolder<FormRecordEntity> holder = new ValueHolder<FormRecordEntity>();
        try {
            // The URL is lowercased because profiles are created with a lowercased serverUrl in
            // getProfileEntity; a mixed-case URL would otherwise match no report path.
            RealmResults<FormRecordEntity> results = realm.where(FormRecordEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("report.reportCode", reportCode).equalTo("recordId", recordId).findAll();
            if (!results.isEmpty()) {
                holder.set(results.first());

                // Delete duplicates
                if (results.size() > 1) {
                    final RealmResults<FormRecordEntity> finalResults = results;
                    RealmUtil.runInTransaction(realm, new RealmTransaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Walks from the last index down to 1, so index 0, already in the
                            // holder, survives; going downward keeps lower indexes in place while
                            // entries drop out of the live results. With 3 matches, indexes 2 and
                            // then 1 are deleted.
                            for (int i = finalResults.size() - 1; i >= 1; i--) {
                                RealmUtil.deleteFormRecordEntity(realm, finalResults.get(i));
                            }
                        }
                    });
                }
            } else {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        // getReportEntity is get-or-create as well, so a missing report, and its
                        // profile, are created in this same transaction before the record links to
                        // them.
                        ReportEntity reportEntity = RealmUtil.getReportEntity(realm, reportCode);
                        if (reportEntity.getFormRecords() == null) {
                            reportEntity.setFormRecords(new RealmList<FormRecordEntity>());
                        }
                        // recordId is this entity's primary key, unlike the random UUID keys of
                        // lookups, logos and reports. Realm's createObject throws when a
                        // FormRecordEntity with that key already exists, for example under another
                        // report or profile, and that exception ends in the catch below.
                        FormRecordEntity formRecordEntity = realm.createObject(FormRecordEntity.class, recordId);
                        formRecordEntity.setReport(reportEntity);
                        // Both sides of the link are set: the record points to its report and the
                        // report's list holds the record, which deleteReportEntity walks when it
                        // cascades.
                        reportEntity.getFormRecords().add(formRecordEntity);
                        RealmUtil.saveRealmEntity(realm, formRecordEntity);
                        holder.set(formRecordEntity);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, including one thrown out of a transaction body, is logged and
            // swallowed; a caller may get the entity found before a failed duplicate cleanup, or
            // nothing.
            RFormUtil.logException("RealmUtil.getFormRecordEntity", e);
        }
        return holder.get();
    }

    /**
     * Counts top-level records of the current profile that pass the listing purge and deletes each
     * one that fails it: a record with no action or an empty record id, or one with neither fields
     * nor details. With 3 records where one has no fields and no details, it returns 2 and deletes
     * that one. If an exception is thrown, the count reached so far is returned.
     */
    public static long countFormRecordEntities(Realm realm) {
        long value = 0;
        try {
            // getFormRecordEntities already runs the same purge, so this loop checks what remains;
            // each delete opens its own transaction unless the caller already has one open.
            RealmResults<FormRecordEntity> results = getFormRecordEntities(realm);
            if (results != null && !results.isEmpty()) {
                for (FormRecordEntity entity : results) {
                    if (entity.getAction() == null || RFormUtil.isEmpty(entity.getRecordId())) {
                        RealmUtil.deleteFormRecordEntity(realm, entity);
                    } else if ((entity.getFields() == null || entity.getFields().isEmpty()) && (entity.getDetails() == null || entity.getDetails().isEmpty())) {
                        RealmUtil.deleteFormRecordEntity(realm, entity);
                    } else {
                        value++;
                    }
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getFormRecordEntityCount", e);
        }
        return value;
    }

    /**
     * Same purge-and-count as countFormRecordEntities, but scoped to one report code and without
     * the parentRecord filter, so detail records of that report are counted along with top-level
     * ones.
     */
    public static long countFormRecordEntitiesByReport(Realm realm, String reportCode) {
        long value = 0;
        try {
            RealmResults<FormRecordEntity> results = getFormRecordEntitiesByReport(realm, reportCode);
            if (results != null && !results.isEmpty()) {
                for (FormRecordEntity entity : results) {
                    if (entity.getAction() == null || RFormUtil.isEmpty(entity.getRecordId())) {
                        RealmUtil.deleteFormRecordEntity(realm, entity);
                    } else if ((entity.getFields() == null || entity.getFields().isEmpty()) && (entity.getDetails() == null || entity.getDetails().isEmpty())) {
                        RealmUtil.deleteFormRecordEntity(realm, entity);
                    } else {
                        value++;
                    }
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getFormRecordEntityCount", e);
        }
        return value;
    }

    /**
     * Get-or-create for a cached geocoding entry keyed by map type, rounded coordinates and an
     * optional language. A blank language widens the search to every language, yet a row created
     * in that case stores the blank language.
     */
    public static GeoInfoEntity getGeoInfoEntity(Realm realm, final int mapType, double latitude, double longitude, final String language) {
        final ValueHolder<GeoInfoEntity> holder = new ValueHolder<GeoInfoEntity>();
        try {
            // Rounds to 4 decimal places, half-up, so nearby points share one entry: 22.319361
            // becomes 22.3194. new BigDecimal(double) starts from the double's exact binary value,
            // so a number printed with a trailing 5 can round either way.
            final double lat = new BigDecimal(latitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
            final double lon = new BigDecimal(longitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();

            // Coordinates are compared as strings from String.valueOf, the same form the create
            // branch stores and the migration's String columns hold. String.valueOf(1.0) gives
            // "1.0", not "1.0000", so the text is the shortest double form, not a fixed 4
            // decimals.
            RealmQuery<GeoInfoEntity> query = realm.where(GeoInfoEntity.class).equalTo("mapType", mapType).equalTo("latitude", String.valueOf(lat)).equalTo("longitude", String.valueOf(lon));
            // A blank language skips the language filter, so an entry in any language for that
            // point can come back as results.first().
            RealmResults<GeoInfoEntity> results = RFormUtil.isEmpty(language) ? query.findAll() : query.equalTo("language", language).findAll();
            if (!results.isEmpty()) {
                holder.set(results.first());

                // Delete duplicates
                if (results.size() > 1) {
                    final RealmResults<GeoInfoEntity> finalResults = results;
                    RealmUtil.runInTransaction(realm, new RealmTransaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Same walk as in getFormRecordEntity: duplicates from the end down to
                            // index 1, keeping the held entry.
                            for (int i = finalResults.size() - 1; i >= 1; i--) {
                                RealmUtil.deleteGeoInfoEntity(realm, finalResults.get(i));
                            }
                        }
                    });
                }
            } else {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        // A random UUID is the primary key, so one row per point rests entirely on
                        // the query above. Address, isInsideChina and expireDate are left for
                        // saveGeoInfoEntity to fill in.
                        GeoInfoEntity geoInfoEntity = realm.createObject(GeoInfoEntity.class, UUID.randomUUID().toString());
                        geoInfoEntity.setMapType(mapType);
                        geoInfoEntity.setLatitude(String.valueOf(lat));
                        geoInfoEntity.setLongitude(String.valueOf(lon));
                        geoInfoEntity.setLanguage(language);
                        RealmUtil.saveRealmEntity(realm, geoInfoEntity);
                        holder.set(geoInfoEntity);
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getGeoInfoEntity", e);
        }
        return holder.get();
    }

    /**
     * Get-or-create for a lookup data set of the current profile, keyed by report code and option
     * id. A new row gets a random UUID key and is linked both ways to its report, which is itself
     * found or created.
     */
    public static LookupEntity getLookupEntity(Realm realm, final String reportCode, final Integer optionId) {
        final ValueHolder<LookupEntity> holder = new ValueHolder<LookupEntity>();
        try {
            RealmResults<LookupEntity> results = realm.where(LookupEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("report.reportCode", reportCode).equalTo("optionId", optionId).findAll();
            if (!results.isEmpty()) {
                holder.set(results.first());

                // Delete duplicates
                if (results.size() > 1) {
                    final RealmResults<LookupEntity> finalResults = results;
                    RealmUtil.runInTransaction(realm, new RealmTransaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (int i = finalResults.size() - 1; i >= 1; i--) {
                                RealmUtil.deleteLookupEntity(realm, finalResults.get(i));
                            }
                        }
                    });
                }
            } else {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        ReportEntity reportEntity = RealmUtil.getReportEntity(realm, reportCode);
                        // Guards a null list before the add below, as the other creators do.
                        if (reportEntity.getLookups() == null) {
                            reportEntity.setLookups(new RealmList<LookupEntity>());
                        }
                        LookupEntity lookupEntity = realm.createObject(LookupEntity.class, UUID.randomUUID().toString());
                        lookupEntity.setOptionId(optionId);
                        lookupEntity.setReport(reportEntity);
                        reportEntity.getLookups().add(lookupEntity);
                        RealmUtil.saveRealmEntity(realm, lookupEntity);
                        holder.set(lookupEntity);
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getLookupEntity", e);
        }
        return holder.get();
    }

    /**
     * Returns every profile, whatever the current service URL, or null if the query throws.
     */
    public static RealmResults<ProfileEntity> getProfileEntities(Realm realm) {
        RealmResults<ProfileEntity> results = null;
        try {
            results = realm.where(ProfileEntity.class).findAll();
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getProfileEntities", e);
        }
        return results;
    }

    /**
     * Passes the raw configured URL; getProfileEntity lowercases it, so this both finds the
     * current profile and creates it when absent.
     */
    public static ProfileEntity getCurrentProfileEntity(Realm realm) {
        return getProfileEntity(realm, AppConfig.getInstance().getServiceURL());
    }

    public static ProfileEntity getProfileEntity(Realm realm, final String serverUrl) {
        final ValueHolder<ProfileEntity> holder = new ValueHolder<ProfileEntity>();
        try {
            RealmResults<ProfileEntity> results = realm.where(ProfileEntity.class).equalTo("serverUrl", serverUrl.toLowerCase()).findAll();
            if (!results.isEmpty()) {
                holder.set(results.first());

                // Delete duplicates
                if (results.size() > 1) {
                    final RealmResults<ProfileEntity> finalResults = results;
                    runInTransaction(realm, new RealmTransaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (int i = finalResults.size() - 1; i >= 1; i--) {
                                // Only the duplicate itself goes: deleting by serverUrl would take
                                // the kept entity at index 0, which shares that URL, as well.
                                RealmUtil.deleteEntity(realm, finalResults.get(i));
                            }
                        }
                    });
                }
            } else {
                runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Created without a saveRealmEntity call, so no onBeforeSave hook runs at
                        // creation; its cachedReports list is filled later by getReportEntity.
                        ProfileEntity profileEntity = realm.createObject(ProfileEntity.class, serverUrl.toLowerCase());
                        holder.set(profileEntity);
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getProfileEntity", e);
        }
        return holder.get();
    }

    /**
     * Tag profiles with this major and minor pair across every server URL; unlike
     * getRTagProfileEntity it neither creates rows nor removes duplicates. Null if the query
     * throws.
     */
    public static RealmResults<RTagProfileEntity> getRTagProfileEntities(Realm realm, final int major, final int minor) {
        RealmResults<RTagProfileEntity> results = null;
        try {
            results = realm.where(RTagProfileEntity.class).equalTo("major", major).equalTo("minor", minor).findAll();
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getRTagProfileEntities", e);
        }
        return results;
    }

    /**
     * Matches serverUrl exactly as given, with no lowercasing, unlike the ProfileEntity lookups,
     * so callers must pass the case that was stored.
     */
    public static RealmResults<RTagProfileEntity> getRTagProfileEntitiesByServerUrl(Realm realm, final String serverUrl) {
        RealmResults<RTagProfileEntity> results = null;
        try {
            results = realm.where(RTagProfileEntity.class).equalTo("serverUrl", serverUrl).findAll();
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getRTagProfileEntities", e);
        }
        return results;
    }

    /**
     * Matches bleName exactly, across every server URL; null if the query throws.
     */
    public static RealmResults<RTagProfileEntity> getRTagProfileEntitiesByBleName(Realm realm, final String bleName) {
        RealmResults<RTagProfileEntity> results = null;
        try {
            results = realm.where(RTagProfileEntity.class).equalTo("bleName", bleName).findAll();
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getRTagProfileEntitiesWithBleName", e);
        }
        return results;
    }

    /**
     * Get-or-create for a tag profile keyed by server URL, major and minor. The URL is used as
     * given, with no lowercasing, and a new row gets a random UUID key plus the three key values.
     */
    public static RTagProfileEntity getRTagProfileEntity(Realm realm, final String serverUrl, final int major, final int minor) {
        final ValueHolder<RTagProfileEntity> holder = new ValueHolder<RTagProfileEntity>();
        try {
            RealmResults<RTagProfileEntity> results = realm.where(RTagProfileEntity.class).equalTo("serverUrl", serverUrl).equalTo("major", major).equalTo("minor", minor).findAll();
            if (!results.isEmpty()) {
                holder.set(results.first());

                // Delete duplicates
                if (results.size() > 1) {
                    final RealmResults<RTagProfileEntity> finalResults = results;
                    RealmUtil.runInTransaction(realm, new RealmTransaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (int i = finalResults.size() - 1; i >= 1; i--) {
                                RealmUtil.deleteRTagProfileEntity(realm, finalResults.get(i));
                            }
                        }
                    });
                }
            } else {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        RTagProfileEntity rTagProfileEntity = realm.createObject(RTagProfileEntity.class, UUID.randomUUID().toString());
                        rTagProfileEntity.setServerUrl(serverUrl);
                        rTagProfileEntity.setMajor(major);
                        rTagProfileEntity.setMinor(minor);
                        RealmUtil.saveRealmEntity(realm, rTagProfileEntity);
                        holder.set(rTagProfileEntity);
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getRTagProfileEntity", e);
        }
        return holder.get();
    }

    /**
     * Builds the configuration for schema version 7: an ordered chain of migration steps, a
     * compaction rule checked when the file opens, reads and writes allowed on the UI thread, and
     * an encryption key when AppConfig holds one. It reads AppConfig on every call, so it has to
     * be rebuilt after the stored key changes, as getRealmInstance does.
     */
    public static RealmConfiguration getRealmConfiguration() {
        RealmMigration realmMigration = new RealmMigration() {

            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

                // DynamicRealm exposes an editable schema
                RealmSchema schema;

                // The steps form a chain: each if tests the running version and then bumps it, so
                // a file at version 2 runs steps 2 through 6 in order. Every step checks contains
                // or hasField first, so running a step on a schema that already has the field
                // changes nothing.
                if (oldVersion == 0) {
                    schema = realm.getSchema();
                    if (schema.contains("ReportEntity")) {
                        RealmObjectSchema entitySchema = schema.get("ReportEntity");
                        if (!entitySchema.hasField("isInvisible")) {
                            // The transform visits each existing ReportEntity row once while the
                            // column is added, so old reports get an explicit value.
                            entitySchema.addField("isInvisible", boolean.class).transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setBoolean("isInvisible", false);
                                }
                            });
                        }
                    }
                    oldVersion++;
                }
                if (oldVersion == 1) {
                    schema = realm.getSchema();
                    if (schema.contains("FormRecordFieldEntity")) {
                        RealmObjectSchema entitySchema = schema.get("FormRecordFieldEntity");
                        if (!entitySchema.hasField("fieldBinaryFilePath")) {
                            // Added as a nullable String with no transform, so existing field rows
                            // read null until saveFormRecordEntity stores a binary path.
                            entitySchema.addField("fieldBinaryFilePath", String.class);
                        }
                    }
                    oldVersion++;
                }
                if (oldVersion == 2) {
                    schema = realm.getSchema();
                    if (schema.contains("ReportEntity")) {
                        RealmObjectSchema entitySchema = schema.get("ReportEntity");
                        if (!entitySchema.hasField("isSubDetailForm")) {
                            entitySchema.addField("isSubDetailForm", boolean.class).transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setBoolean("isSubDetailForm", false);
                                }
                            });
                        }
                    }
                    oldVersion++;
                }
                // Step 3 drops GeoInfoEntity outright and rebuilds it, so every cached geo row
                // from an older file is discarded; after the remove, the contains check below
                // always passes.
                if (oldVersion == 3) {
                    schema = realm.getSchema();
                    if (schema.contains("GeoInfoEntity")) {
                        schema.remove("GeoInfoEntity");
                    }
                    if (!schema.contains("GeoInfoEntity")) {
                        RealmObjectSchema entitySchema = schema.create("GeoInfoEntity");

                        if (!entitySchema.hasField("objectId")) {
                            entitySchema.addField("objectId", String.class);
                            // objectId becomes the primary key, matching the UUID passed to
                            // createObject in getGeoInfoEntity.
                            entitySchema.addPrimaryKey("objectId");
                        }
                        if (!entitySchema.hasField("mapType")) {
                            // mapType is a boxed Integer marked required, and latitude and
                            // longitude are required indexed Strings, matching the string equality
                            // queries in getGeoInfoEntity.
                            entitySchema.addField("mapType", Integer.class);
                            entitySchema.addIndex("mapType");
                            entitySchema.setRequired("mapType", true);
                        }
                        if (!entitySchema.hasField("latitude")) {
                            entitySchema.addField("latitude", String.class);
                            entitySchema.addIndex("latitude");
                            entitySchema.setRequired("latitude", true);
                        }
                        if (!entitySchema.hasField("longitude")) {
                            entitySchema.addField("longitude", String.class);
                            entitySchema.addIndex("longitude");
                            entitySchema.setRequired("longitude", true);
                        }
                        if (!entitySchema.hasField("language")) {
                            entitySchema.addField("language", String.class);
                            entitySchema.addIndex("language");
                        }
                        if (!entitySchema.hasField("address")) {
                            entitySchema.addField("address", String.class);
                        }
                        if (!entitySchema.hasField("isInsideChina")) {
                            entitySchema.addField("isInsideChina", Boolean.class);
                        }
                        if (!entitySchema.hasField("expireDate")) {
                            entitySchema.addField("expireDate", Date.class);
                            // Required, so each row has a date for the lessThan query in
                            // deleteExpiredGeoInfoEntities.
                            entitySchema.setRequired("expireDate", true);
                        }
                    }
                    oldVersion++;
                }
                if (oldVersion == 4) {
                    schema = realm.getSchema();
                    if (schema.contains("ProfileEntity")) {
                        RealmObjectSchema entitySchema = schema.get("ProfileEntity");
                        if (!entitySchema.hasField("isSelected")) {
                            // Marks only the profile whose serverUrl equals the configured service
                            // URL, ignoring case, as selected, and clears the flag on every other
                            // profile.
                            entitySchema.addField("isSelected", boolean.class).transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    if (obj.getString("serverUrl").equalsIgnoreCase(AppConfig.getInstance().getServiceURL())) {
                                        obj.setBoolean("isSelected", true);
                                    } else {
                                        obj.setBoolean("isSelected", false);
                                    }
                                }
                            });
                        }
                    }
                    oldVersion++;
                }
                if (oldVersion == 5) {
                    schema = realm.getSchema();
                    if (schema.contains("ReportEntity")) {
                        RealmObjectSchema entitySchema = schema.get("ReportEntity");
                        // syncError serves as the check for all three ReportEntity columns:
                        // viewCount and lastViewDate are added only together with it. The new int
                        // columns read 0 on existing rows.
                        if (!entitySchema.hasField("syncError")) {
                            entitySchema.addField("syncError", int.class);
                            entitySchema.addField("viewCount", int.class);
                            entitySchema.addField("lastViewDate", Date.class);
                        }
                    }

                    if (schema.contains("LookupEntity")) {
                        RealmObjectSchema entitySchema = schema.get("LookupEntity");
                        if (!entitySchema.hasField("syncError")) {
                            entitySchema.addField("syncError", int.class);
                        }
                    }

                    if (schema.contains("FormLogoEntity")) {
                        RealmObjectSchema entitySchema = schema.get("FormLogoEntity");
                        if (!entitySchema.hasField("syncError")) {
                            entitySchema.addField("syncError", int.class);
                        }
                    }

                    oldVersion++;
                }
                // Last step, so oldVersion is not bumped here; adding a step means adding that
                // increment here and raising schemaVersion in the builder below to match.
                if (oldVersion == 6) {
                    schema = realm.getSchema();
                    if (schema.contains("ProfileEntity")) {
                        RealmObjectSchema entitySchema = schema.get("ProfileEntity");
                        if (!entitySchema.hasField("rTagCode")) {
                            entitySchema.addField("rTagCode", int.class);
                        }
                    }

                    // Creates RTagProfileEntity with the columns getRTagProfileEntity queries: a
                    // UUID primary key, a required indexed serverUrl, and indexed major and minor,
                    // plus bleName and the two RSSI bounds.
                    if (!schema.contains("RTagProfileEntity")) {
                        RealmObjectSchema entitySchema = schema.create("RTagProfileEntity");

                        if (!entitySchema.hasField("objectId")) {
                            entitySchema.addField("objectId", String.class);
                            entitySchema.addPrimaryKey("objectId");
                        }
                        if (!entitySchema.hasField("serverUrl")) {
                            entitySchema.addField("serverUrl", String.class);
                            entitySchema.addIndex("serverUrl");
                            entitySchema.setRequired("serverUrl", true);
                        }
                        if (!entitySchema.hasField("major")) {
                            entitySchema.addField("major", int.class);
                            entitySchema.addIndex("major");
                        }
                        if (!entitySchema.hasField("minor")) {
                            entitySchema.addField("minor", int.class);
                            entitySchema.addIndex("minor");
                        }
                        if (!entitySchema.hasField("bleName")) {
                            entitySchema.addField("bleName", String.class);
                        }
                        if (!entitySchema.hasField("maxRssi")) {
                            entitySchema.addField("maxRssi", int.class);
                        }
                        if (!entitySchema.hasField("minRssi")) {
                            entitySchema.addField("minRssi", int.class);
                        }
                    }
                }
            }
        };

        CompactOnLaunchCallback compactCallback = new CompactOnLaunchCallback() {
            @Override
            public boolean shouldCompact(long totalBytes, long usedBytes) {
                // compact the Realm if it is larger than 100 MB in size and more than half of it is free space
                final long TOTAL_THRESHOLD_SIZE = 100 * 1024 * 1024; // 100MB
                // The threshold is 104,857,600 bytes. A 200 MB file with 80 MB used gives 0.4 and
                // is compacted; a 150 MB file with 90 MB used gives 0.6 and is not; a file at or
                // below the threshold never is.
                return (totalBytes > TOTAL_THRESHOLD_SIZE) && ((double) usedBytes / totalBytes) < 0.5;
            }
        };

        // schemaVersion 7 pairs with the migration's last step, 6; opening a file at an older
        // version runs the migration first.
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder().schemaVersion(7).migration(realmMigration).compactOnLaunch(compactCallback).allowWritesOnUiThread(true).allowQueriesOnUiThread(true);
        if (!RFormUtil.isEmpty(AppConfig.getInstance().getRealmKey())) {
            try {
                // The stored key is Base64 text decoded with flag 0, Base64.DEFAULT. On API 23 and
                // up the bytes go through KeyCipher.decrypt; below that the decoded bytes are used
                // as they are, matching how getRealmInstance stored them.
                byte[] realmKey = Base64.decode(AppConfig.getInstance().getRealmKey().getBytes(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    realmKey = KeyCipher.decrypt(realmKey);
                }
                // A null result leaves the builder without a key, and any exception is logged with
                // the same outcome: the configuration is built with no encryption key.
                if (realmKey != null) {
                    builder.encryptionKey(realmKey);
                }
            } catch (Exception e) {
                RFormUtil.logException("RealmUtil.getRealmConfiguration", e);
            }
        }
        return builder.build();
    }

    // Get a Realm instance for this thread
    public static Realm getRealmInstance() {
        // When no key is stored yet, it creates one, rewrites any existing database file encrypted
        // with it, persists the key and reopens; otherwise it just opens the default instance. A
        // RealmFileException while opening deletes the database file and retries, which loses the
        // stored data.
        Realm realm = null;
        try {
            AppConfig appConfig = AppConfig.getInstance();
            if (RFormUtil.isEmpty(appConfig.getRealmKey())) {
                try {
                    // Realm requires a 64-byte encryption key; these raw bytes are what the file
                    // is encrypted with, and only the form saved to AppConfig differs by API
                    // level.
                    byte[] rawPayload = new byte[64];
                    new SecureRandom().nextBytes(rawPayload);
                    String realmKey;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        realmKey = Base64.encodeToString(KeyCipher.encrypt(rawPayload), 0);
                        // Round-trips the new value through KeyCipher.decrypt right away; a null
                        // result clears realmKey, so the isEmpty test below skips the file rewrite
                        // and nothing is persisted.
                        byte[] encodeKey = KeyCipher.decrypt(Base64.decode(realmKey.getBytes(), 0));
                        if (encodeKey == null) {
                            realmKey = null;
                        }
                    } else {
                        // Below API 23 the raw key bytes are stored as plain Base64 text.
                        realmKey = Base64.encodeToString(rawPayload, 0);
                    }
                    if (!RFormUtil.isEmpty(realmKey)) {
                        // The current default configuration supplies both the file path and the
                        // settings used to open the old file for copying.
                        RealmConfiguration defaultConfig = Realm.getDefaultConfiguration();
                        File dbFile = new File(defaultConfig.getPath());
                        // Replace the existing database file with a copy encrypted by the new key
                        if (dbFile.exists()) {
                            // dbFile + ".tmp" appends to the full path, so x.realm gets
                            // x.realm.tmp in the same folder. A leftover copy from an earlier
                            // attempt is removed first because writeEncryptedCopyTo fails when the
                            // target file already exists.
                            File tempCopyDbFile = new File(dbFile + ".tmp");
                            if (tempCopyDbFile.exists()) {
                                tempCopyDbFile.delete();
                            }

                            Realm tempRealm = Realm.getDefaultInstance();
                            tempRealm.writeEncryptedCopyTo(tempCopyDbFile, rawPayload);
                            // The instance is closed before the original file is deleted and the
                            // copy renamed into its place, so this instance no longer refers to
                            // the old file.
                            tempRealm.close();
                            dbFile.delete();
                            tempCopyDbFile.renameTo(dbFile);
                        }

                        // The key has to be in AppConfig before getRealmConfiguration runs,
                        // because that method reads it from there; saving persists it so later
                        // launches open the rewritten file with the same key.
                        appConfig.setRealmKey(realmKey);
                        appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                        Realm.setDefaultConfiguration(RealmUtil.getRealmConfiguration());
                        realm = Realm.getDefaultInstance();
                    }
                } catch (Exception e) {
                    // On any failure the stored key is cleared again and the configuration
                    // rebuilt, which then carries no key.
                    RFormUtil.logException("RealmUtil.getRealmInstance", e);
                    if (!RFormUtil.isEmpty(appConfig.getRealmKey())) {
                        appConfig.setRealmKey("");
                        appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                    }
                    Realm.setDefaultConfiguration(RealmUtil.getRealmConfiguration());
                }
            }

            // Reached when a key already existed, or when key creation was skipped or failed.
            if (realm == null) {
                realm = Realm.getDefaultInstance();
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getRealmInstance", e);
            // Only a RealmFileException leads to deleting the database file and reopening, which
            // starts an empty database; other exceptions return null. A failure of that reopen is
            // not caught here and propagates to the caller.
            if (e instanceof RealmFileException) {
                RealmConfiguration defaultConfig = Realm.getDefaultConfiguration();
                File dbFile = new File(defaultConfig.getPath());
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                realm = Realm.getDefaultInstance();
            }
        }
        return realm;
    }

    /**
     * Every report of the current profile, matched through the lowercased service URL; null if the
     * query throws.
     */
    public static RealmResults<ReportEntity> getReportEntities(Realm realm) {
        RealmResults<ReportEntity> results = null;
        try {
            results = realm.where(ReportEntity.class).equalTo("profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).findAll();
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getReportEntities", e);
        }
        return results;
    }

    /**
     * Get-or-create for a report of the current profile by report code. A new report gets a random
     * UUID key and is added to the profile's cachedReports, creating the profile too when needed.
     */
    public static ReportEntity getReportEntity(Realm realm, final String reportCode) {
        final ValueHolder<ReportEntity> holder = new ValueHolder<ReportEntity>();
        try {
            RealmResults<ReportEntity> results = realm.where(ReportEntity.class).equalTo("profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("reportCode", reportCode).findAll();
            if (!results.isEmpty()) {
                holder.set(results.first());

                // Delete duplicates
                if (results.size() > 1) {
                    final RealmResults<ReportEntity> finalResults = results;
                    RealmUtil.runInTransaction(realm, new RealmTransaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (int i = finalResults.size() - 1; i >= 1; i--) {
                                RealmUtil.deleteReportEntity(realm, finalResults.get(i));
                            }
                        }
                    });
                }
            } else {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Passes the raw URL; getProfileEntity lowercases it, matching the query
                        // above.
                        ProfileEntity profile = RealmUtil.getProfileEntity(realm, AppConfig.getInstance().getServiceURL());
                        if (profile.getCachedReports() == null) {
                            profile.setCachedReports(new RealmList<ReportEntity>());
                        }
                        ReportEntity reportEntity = realm.createObject(ReportEntity.class, UUID.randomUUID().toString());
                        reportEntity.setReportCode(reportCode);
                        reportEntity.setProfile(profile);
                        profile.getCachedReports().add(reportEntity);
                        RealmUtil.saveRealmEntity(realm, reportEntity);
                        holder.set(reportEntity);
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getReportEntity", e);
        }
        return holder.get();
    }

    /**
     * Adds one to viewCount and stamps lastViewDate with the current time in a single transaction,
     * creating the report first when it is missing; a report at viewCount 4 reads 5 afterwards.
     */
    public static ReportEntity incrementViewCount(Realm realm, final String reportCode) {
        final ValueHolder<ReportEntity> holder = new ValueHolder<ReportEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    ReportEntity reportEntity = RealmUtil.getReportEntity(realm, reportCode);
                    if (reportEntity != null) {
                        reportEntity.setViewCount(reportEntity.getViewCount() + 1);
                        reportEntity.setLastViewDate(new Date());
                        RealmUtil.saveRealmEntity(realm, reportEntity);
                        holder.set(reportEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.increamentViewCount", e);
        }
        return holder.get();
    }

    /**
     * Runs the BaseEntity onBeforeSave hook, then insertOrUpdate. It needs an open write
     * transaction, which every caller in this class provides through runInTransaction. An object
     * that is neither valid nor managed is skipped without any error.
     */
    private static void saveRealmEntity(Realm realm, RealmObject realmModel) {
        if (realmModel.isValid() || realmModel.isManaged()) {
            if (realmModel instanceof BaseEntity) {
                ((BaseEntity) realmModel).onBeforeSave();
            }
            realm.insertOrUpdate(realmModel);
        }
    }

    /**
     * Stores a logo bitmap for a report field as WEBP at quality 90, creating the logo entry when
     * needed; a null image clears the stored bytes. If compression fails the old bytes stay but
     * the entity is still saved, and syncError is reset only when new bytes are written.
     */
    public static FormLogoEntity saveFormLogoImage(Realm realm, String reportCode, String fieldName, final Bitmap image) {
        final ValueHolder<FormLogoEntity> holder = new ValueHolder<FormLogoEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    FormLogoEntity logoEntity = RealmUtil.getFormLogoEntity(realm, reportCode, fieldName);
                    if (logoEntity != null) {
                        if (image != null) {
                            ByteArrayOutputStream stream = null;
                            try {
                                stream = new ByteArrayOutputStream();
                                // Bitmap.compress returns false when it cannot encode; then the
                                // logo bytes, syncError and the stream are left as they were.
                                if (image.compress(Bitmap.CompressFormat.WEBP, 90, stream)) {
                                    logoEntity.setLogoData(stream.toByteArray());
                                    logoEntity.setSyncError(0);
                                    RealmUtil.saveRealmEntity(realm, logoEntity);
                                    stream.close();
                                }
                            } catch (Exception e) {
                                RFormUtil.logException("RFormUtil.saveLookupEntity", e);
                            }
                        } else {
                            logoEntity.setLogoData(null);
                        }
                        RealmUtil.saveRealmEntity(realm, logoEntity);
                        holder.set(logoEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveLookupEntity", e);
        }
        return holder.get();
    }

    /**
     * Replaces the logo's field values with the given table, creating the logo entry first when
     * none matches the report code and field name.
     */
    public static FormLogoEntity saveFormLogoFieldValues(Realm realm, String reportCode, String fieldName, final Hashtable<String, Object> fieldValues) {
        final ValueHolder<FormLogoEntity> holder = new ValueHolder<FormLogoEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    FormLogoEntity logoEntity = RealmUtil.getFormLogoEntity(realm, reportCode, fieldName);
                    if (logoEntity != null) {
                        logoEntity.setFieldValues(fieldValues);
                        RealmUtil.saveRealmEntity(realm, logoEntity);
                        holder.set(logoEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveLookupEntity", e);
        }
        return holder.get();
    }

    /**
     * Writes a FormRecord bean into Realm as a full replacement: fields and detail records missing
     * from the bean are deleted, present ones are updated or created, and details are saved
     * recursively in the same transaction. Any exception is logged; when this call opened the
     * transaction the whole save is rolled back, but when nested, changes made before the failure
     * remain in the outer transaction.
     */
    public static FormRecordEntity saveFormRecordEntity(Realm realm, final FormRecord formRecord) {
        final ValueHolder<FormRecordEntity> holder = new ValueHolder<FormRecordEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    FormRecordEntity formRecordEntity = getFormRecordEntity(realm, formRecord.getReportCode(), formRecord.getRecordId());
                    if (formRecordEntity != null) {
                        formRecordEntity.setDate(formRecord.getDate());
                        // getAction() must not return null here; a null action throws and ends the
                        // save in the catch at the bottom.
                        formRecordEntity.setAction(formRecord.getAction().getValue());

                        if (formRecord.getFields() != null && !formRecord.getFields().isEmpty()) {
                            if (formRecordEntity.getFields() == null) {
                                formRecordEntity.setFields(new RealmList<FormRecordFieldEntity>());
                            }
                            for (FormRecordField field : formRecord.getFields().values()) {
                                // The match is by exact name inside this record's own field list,
                                // so a field with the same name in another record is never
                                // touched.
                                FormRecordFieldEntity recordFieldEntity = formRecordEntity.getFields().where().equalTo("fieldName", field.getKey()).findFirst();
                                if (recordFieldEntity == null) {
                                    // A new field gets a random UUID key and a back link to its
                                    // record before it joins the record's list.
                                    recordFieldEntity = realm.createObject(FormRecordFieldEntity.class, UUID.randomUUID().toString());
                                    recordFieldEntity.setFieldName(field.getKey());
                                    recordFieldEntity.setRecord(formRecordEntity);
                                    formRecordEntity.getFields().add(recordFieldEntity);
                                }
                                recordFieldEntity.setFieldValue(field.getValue());
                                // The changed and primaryKey flags are only ever set to true here,
                                // so a field keeps an earlier true value even when the bean now
                                // reports false.
                                if (field.isChanged()) {
                                    recordFieldEntity.setChanged(true);
                                }
                                if (field.isPrimaryKey()) {
                                    recordFieldEntity.setPrimaryKey(true);
                                }

                                if (field.isBinaryField()) {
                                    recordFieldEntity.setBinaryField(true);
                                    try {
                                        // getFieldValue() already returns the new value set above,
                                        // so the previous offline copy is deleted only when the
                                        // new value points somewhere else; re-saving a record
                                        // whose value equals its stored offline path keeps that
                                        // file.
                                        if (!RFormUtil.isEmpty(recordFieldEntity.getFieldBinaryFilePath()) && !recordFieldEntity.getFieldBinaryFilePath().equals(recordFieldEntity.getFieldValue())) {
                                            File oldBinaryFile = new File(recordFieldEntity.getFieldBinaryFilePath());
                                            if (oldBinaryFile.exists()) {
                                                oldBinaryFile.delete();
                                            }
                                        }

                                        // Copy content to local storage if needed
                                        File binaryFile = null;
                                        if (!RFormUtil.isEmpty(field.getValue())) {
                                            binaryFile = new File(field.getValue());
                                        }
                                        if (binaryFile != null && binaryFile.exists()) {
                                            // For a field "photo" with value /cache/img1.jpg, the
                                            // file is copied to <offline folder>/photo/img1.jpg,
                                            // and that path and the field's binary file name are
                                            // stored.
                                            File offlineFolder = RFormUtil.getOfflineFolder(formRecord.getRecordId(), true);
                                            if (offlineFolder != null && offlineFolder.exists()) {
                                                File fieldFolder = new File(offlineFolder.getAbsolutePath() + "/" + field.getKey());
                                                if (fieldFolder.exists() || fieldFolder.mkdir()) {
                                                    File offlineBinaryFile = new File(fieldFolder.getAbsolutePath() + "/" + binaryFile.getName());
                                                    // No copy is made when the source already is the
                                                    // offline file, as happens when a record whose value
                                                    // points there is saved again.
                                                    if (!binaryFile.getAbsolutePath().equals(offlineBinaryFile.getAbsolutePath())) {
                                                        RFormUtil.copyStream(new FileInputStream(binaryFile), new FileOutputStream(offlineBinaryFile));
                                                    }
                                                    // Name and path are recorded only when the offline
                                                    // file exists after the copy; otherwise the entity
                                                    // keeps whatever it had before.
                                                    if (offlineBinaryFile.exists()) {
                                                        recordFieldEntity.setFieldBinaryFileName(field.getBinaryFileName());
                                                        recordFieldEntity.setFieldBinaryFilePath(offlineBinaryFile.getAbsolutePath());
                                                    }
                                                }
                                            }
                                        } else {
                                            // An empty value or a missing source file clears both
                                            // the stored binary name and path.
                                            recordFieldEntity.setFieldBinaryFileName("");
                                            recordFieldEntity.setFieldBinaryFilePath("");
                                        }
                                    } catch (Exception e) {
                                        // A file error affects only this field's binary columns;
                                        // the field is still saved below and the loop moves on.
                                        RFormUtil.logException("RealmUtil.saveFormRecordEntity", e);
                                    }
                                }

                                RealmUtil.saveRealmEntity(realm, recordFieldEntity);
                            }
                        }

                        // Removes stored fields the bean no longer has, comparing names ignoring
                        // case, although the lookup above is exact. The list is copied first so
                        // deletions do not shift the RealmList being walked. When the bean has no
                        // fields, every stored field is deleted.
                        if (formRecordEntity.getFields() != null && !formRecordEntity.getFields().isEmpty()) {
                            for (FormRecordFieldEntity fieldEntity : new ArrayList<>(formRecordEntity.getFields())) {
                                boolean fieldExists = false;
                                if (formRecord.getFields() != null && !formRecord.getFields().isEmpty()) {
                                    for (FormRecordField field : formRecord.getFields().values()) {
                                        if (field.getKey().equalsIgnoreCase(fieldEntity.getFieldName())) {
                                            fieldExists = true;
                                            break;
                                        }
                                    }
                                }

                                if (!fieldExists) {
                                    RealmUtil.deleteFormRecordFieldEntity(realm, fieldEntity);
                                }
                            }
                        }

                        if (formRecord.getDetails() != null && !formRecord.getDetails().isEmpty()) {
                            if (formRecordEntity.getDetails() == null) {
                                formRecordEntity.setDetails(new RealmList<FormRecordEntity>());
                            }
                            // Each detail is saved by a recursive call, which joins this
                            // transaction through runInTransaction and finds or creates the detail
                            // under its own report code.
                            for (ConcurrentLinkedQueue<FormRecord> subRecords : formRecord.getDetails().values()) {
                                for (FormRecord subRecord : subRecords) {
                                    FormRecordEntity subFormRecordEntity = RealmUtil.saveFormRecordEntity(realm, subRecord);
                                    if (subFormRecordEntity != null) {
                                        subFormRecordEntity.setParentRecord(formRecordEntity);
                                        boolean detailFound = false;
                                        if (formRecordEntity.getDetails() != null && !formRecordEntity.getDetails().isEmpty()) {
                                            for (int k = 0; k < formRecordEntity.getDetails().size(); k++) {
                                                // Replaces the existing detail slot whose record id
                                                // matches ignoring case, otherwise appends, so a
                                                // detail saved twice still occupies one slot.
                                                if (formRecordEntity.getDetails().get(k).getRecordId().equalsIgnoreCase(subFormRecordEntity.getRecordId())) {
                                                    formRecordEntity.getDetails().set(k, subFormRecordEntity);
                                                    detailFound = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!detailFound) {
                                            formRecordEntity.getDetails().add(subFormRecordEntity);
                                        }
                                    }
                                }
                            }
                        }

                        // Deletes stored details the bean no longer carries; a detail is kept only
                        // when both its report code and record id match a bean detail, ignoring
                        // case. deleteFormRecordEntity also removes that detail's offline folder.
                        // A copy of the list is walked for the same reason as in the field
                        // pruning.
                        if (formRecordEntity.getDetails() != null && !formRecordEntity.getDetails().isEmpty()) {
                            for (FormRecordEntity subFormRecordEntity : new ArrayList<>(formRecordEntity.getDetails())) {
                                boolean subRecordFound = false;
                                if (formRecord.getDetails() != null && !formRecord.getDetails().isEmpty()) {
                                    for (ConcurrentLinkedQueue<FormRecord> subRecords : formRecord.getDetails().values()) {
                                        for (FormRecord subRecord : subRecords) {
                                            if (subRecord.getReportCode().equalsIgnoreCase(subFormRecordEntity.getReport().getReportCode()) && subRecord.getRecordId().equalsIgnoreCase(subFormRecordEntity.getRecordId())) {
                                                subRecordFound = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (!subRecordFound) {
                                    RealmUtil.deleteFormRecordEntity(realm, subFormRecordEntity);
                                }
                            }
                        }

                        RealmUtil.saveRealmEntity(realm, formRecordEntity);
                        holder.set(formRecordEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveFormRecordEntity", e);
        }
        return holder.get();
    }

    /**
     * Gets or creates the geo entry through the same rounding, then sets address, isInsideChina,
     * which may be null, and an expiry date.
     */
    public static GeoInfoEntity saveGeoInfoEntity(Realm realm, final int mapType, final double latitude, final double longitude, final String language, final String address, final Boolean insideChina) {
        final ValueHolder<GeoInfoEntity> holder = new ValueHolder<GeoInfoEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    GeoInfoEntity geoInfoEntity = getGeoInfoEntity(realm, mapType, latitude, longitude, language);
                    if (geoInfoEntity != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        // An entry saved at day 0 expires at day 360, counted in the device's
                        // default calendar, and deleteExpiredGeoInfoEntities removes it only once
                        // called with a later date.
                        cal.add(Calendar.DATE, 360);

                        geoInfoEntity.setAddress(address);
                        geoInfoEntity.setInsideChina(insideChina);
                        geoInfoEntity.setExpireDate(cal.getTime());
                        RealmUtil.saveRealmEntity(realm, geoInfoEntity);
                        holder.set(geoInfoEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveGeoInfoEntity", e);
        }
        return holder.get();
    }

    /**
     * Stores a lookup's data set as JSON, creating the lookup when needed, but only when its
     * report's type equals FRM ignoring case; for any other type the lookup is returned unchanged.
     */
    public static LookupEntity saveLookupDataSet(Realm realm, String reportCode, final int optionId, final ObjectNode dataSet) {
        final ValueHolder<LookupEntity> holder = new ValueHolder<LookupEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    LookupEntity dataSetEntity = RealmUtil.getLookupEntity(realm, reportCode, optionId);
                    if (dataSetEntity != null && dataSetEntity.isManaged() && dataSetEntity.isValid()) {
                        if (dataSetEntity.getReport() != null && dataSetEntity.getReport().getReportType() != null && dataSetEntity.getReport().getReportType().equalsIgnoreCase("FRM")) {
                            try {
                                if (dataSet != null) {
                                    String json = null;
                                    // A positive optionId keeps the whole data set. Zero or a
                                    // negative value keeps only its columns: a data set
                                    // {"Columns":[...],"Rows":[r1,r2]} is stored as
                                    // {"Columns":[...],"Rows":[]}.
                                    if (optionId > 0) {
                                        json = JsonHelper.getMapper().writeValueAsString(dataSet);
                                    } else {
                                        ObjectMapper objectMapper = JsonHelper.getMapper();
                                        ObjectNode fileHeaderJson = objectMapper.createObjectNode();
                                        fileHeaderJson.set("Columns", dataSet.get("Columns"));
                                        fileHeaderJson.set("Rows", objectMapper.createArrayNode());
                                        json = JsonHelper.getMapper().writeValueAsString(fileHeaderJson);
                                    }
                                    dataSetEntity.setDataSetJson(json);
                                    dataSetEntity.setSyncError(0);
                                } else {
                                    // A null data set stores an empty string and leaves syncError
                                    // as it was; the sync date below is stamped in both cases.
                                    dataSetEntity.setDataSetJson("");
                                }
                                dataSetEntity.setDataSetLastSyncDate(Calendar.getInstance().getTime());
                                RealmUtil.saveRealmEntity(realm, dataSetEntity);
                            } catch (Exception e) {
                                RFormUtil.logException("RealmUtil.saveLookupEntity", e);
                            }
                        }
                        holder.set(dataSetEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveLookupEntity", e);
        }
        return holder.get();
    }

    /**
     * Replaces the lookup's field values with the given table, creating the lookup first when none
     * matches the report code and option id.
     */
    public static LookupEntity saveLookupFieldValues(Realm realm, String reportCode, final int optionId, final Hashtable<String, Object> fieldValues) {
        final ValueHolder<LookupEntity> holder = new ValueHolder<LookupEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    LookupEntity dataSetEntity = RealmUtil.getLookupEntity(realm, reportCode, optionId);
                    if (dataSetEntity != null) {
                        dataSetEntity.setFieldValues(fieldValues);
                        RealmUtil.saveRealmEntity(realm, dataSetEntity);
                        holder.set(dataSetEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveLookupEntity", e);
        }
        return holder.get();
    }

    /**
     * Replaces the profile's field values, creating the profile first when none has the lowercased
     * URL.
     */
    public static ProfileEntity saveProfileFieldValues(Realm realm, final String serverUrl, final Hashtable<String, Object> fieldValues) {
        final ValueHolder<ProfileEntity> holder = new ValueHolder<ProfileEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    ProfileEntity profileEntity = RealmUtil.getProfileEntity(realm, serverUrl);
                    if (profileEntity != null) {
                        profileEntity.setFieldValues(fieldValues);
                        RealmUtil.saveRealmEntity(realm, profileEntity);
                        holder.set(profileEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveProfileEntity", e);
        }
        return holder.get();
    }

    /**
     * Replaces the tag profile's field values, creating it first when none matches; the URL is
     * used as given, without lowercasing.
     */
    public static RTagProfileEntity saveRTagProfileFieldValues(Realm realm, final String serverUrl, final int major, final int minor, final Hashtable<String, Object> fieldValues) {
        final ValueHolder<RTagProfileEntity> holder = new ValueHolder<RTagProfileEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RTagProfileEntity rTagProfileEntity = RealmUtil.getRTagProfileEntity(realm, serverUrl, major, minor);
                    if (rTagProfileEntity != null) {
                        rTagProfileEntity.setFieldValues(fieldValues);
                        RealmUtil.saveRealmEntity(realm, rTagProfileEntity);
                        holder.set(rTagProfileEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveRTagProfileEntity", e);
        }
        return holder.get();
    }

    /**
     * Copies report metadata from an RnElement onto the report with its code, creating the report
     * when absent; both dates go through RFormUtil.parseDate.
     */
    public static ReportEntity saveReportEntity(Realm realm, final RnElement element) {
        final ValueHolder<ReportEntity> holder = new ValueHolder<ReportEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    ReportEntity reportEntity = RealmUtil.getReportEntity(realm, element.getReportCode());
                    if (reportEntity != null) {
                        reportEntity.setReportDescription(element.getReportDesp());
                        reportEntity.setCategory(element.getCategory());
                        reportEntity.setReportType(element.getReportType());
                        reportEntity.setUserId(element.getUserID());
                        reportEntity.setCreateBy(element.getCreateBy());
                        reportEntity.setCreateDate(RFormUtil.parseDate(element.getCreateDate()));
                        reportEntity.setLastUpdateBy(element.getLastUpdateBy());
                        reportEntity.setLastUpdateDate(RFormUtil.parseDate(element.getLastUpdateDate()));
                        reportEntity.setInvisible(element.isInvisible());

                        RealmUtil.saveRealmEntity(realm, reportEntity);
                        holder.set(reportEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveReportEntity", e);
        }
        return holder.get();
    }

    /**
     * Stores the Report bean as JSON, or an empty string for a null bean; the sync date is stamped
     * and syncError reset in both cases.
     */
    public static ReportEntity saveReportBean(Realm realm, final String reportCode, final Report report) {
        final ValueHolder<ReportEntity> holder = new ValueHolder<ReportEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    ReportEntity reportEntity = RealmUtil.getReportEntity(realm, reportCode);
                    if (reportEntity != null) {
                        reportEntity.setBeanJson(report != null ? Report.toJson(report) : "");
                        reportEntity.setBeanLastSyncDate(Calendar.getInstance().getTime());
                        reportEntity.setSyncError(0);
                        RealmUtil.saveRealmEntity(realm, reportEntity);
                        holder.set(reportEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveReportEntity", e);
        }
        return holder.get();
    }

    /**
     * Replaces the report's field values, creating the report first when none matches the code in
     * the current profile.
     */
    public static ReportEntity saveReportFieldValues(Realm realm, final String reportCode, final Hashtable<String, Object> fieldValues) {
        final ValueHolder<ReportEntity> holder = new ValueHolder<ReportEntity>();
        try {
            RealmUtil.runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    ReportEntity reportEntity = RealmUtil.getReportEntity(realm, reportCode);
                    if (reportEntity != null) {
                        reportEntity.setFieldValues(fieldValues);
                        RealmUtil.saveRealmEntity(realm, reportEntity);
                        holder.set(reportEntity);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.saveReportEntity", e);
        }
        return holder.get();
    }

    /**
     * Unlike saveRealmEntity, it requires the object to be both valid and managed, so one already
     * deleted or never stored is skipped, and deleting the same object twice does nothing the
     * second time. The onBeforeDelete hook runs while the object can still be read. It needs an
     * open write transaction.
     */
    private static void deleteEntity(Realm realm, RealmObject realmModel) {
        if (realmModel.isValid() && realmModel.isManaged()) {
            if (realmModel instanceof BaseEntity) {
                ((BaseEntity) realmModel).onBeforeDelete();
            }
            realmModel.deleteFromRealm();
        }
    }

    private static void deleteFormLogoEntity(Realm realm, final FormLogoEntity logoEntity) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmUtil.deleteEntity(realm, logoEntity);
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteFormLogoEntity", e);
        }
    }

    /**
     * Deletes every logo entry for the report field in the current profile, index 0 included,
     * unlike the duplicate cleanup in getFormLogoEntity.
     */
    public static void deleteFormLogoEntities(Realm realm, String reportCode, String fieldName) {
        try {
            final RealmResults<FormLogoEntity> results = realm.where(FormLogoEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("report.reportCode", reportCode).equalTo("fieldName", fieldName).findAll();
            if (!results.isEmpty()) {
                runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int i = results.size() - 1; i >= 0; i--) {
                            RealmUtil.deleteFormLogoEntity(realm, results.get(i));
                        }
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteFormLogoEntity", e);
        }
    }

    /**
     * Deletes the record and then its offline folder. recordId is read first because a deleted
     * Realm object can no longer be read. The two steps sit in separate try blocks, so the folder
     * is removed even if the database delete fails, and when nested in an outer transaction the
     * folder goes before that transaction commits.
     */
    public static void deleteFormRecordEntity(Realm realm, final FormRecordEntity formRecordEntity) {
        final String recordId = formRecordEntity.getRecordId();
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmUtil.deleteEntity(realm, formRecordEntity);
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteFormRecordEntity", e);
        }

        try {
            File offlineFolder = RFormUtil.getOfflineFolder(recordId, false);
            if (offlineFolder != null && offlineFolder.exists()) {
                FileUtil.deleteRecursively(offlineFolder);
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteFormRecordEntity", e);
        }
    }

    /**
     * Deletes every record of the current profile with that report code and record id, each with
     * its offline folder.
     */
    public static void deleteFormRecordEntities(Realm realm, String reportCode, String recordId) {
        try {
            final RealmResults<FormRecordEntity> results = realm.where(FormRecordEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("report.reportCode", reportCode).equalTo("recordId", recordId).findAll();
            if (!results.isEmpty()) {
                runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int i = results.size() - 1; i >= 0; i--) {
                            RealmUtil.deleteFormRecordEntity(realm, results.get(i));
                        }
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteFormRecordEntity", e);
        }
    }

    /**
     * Removes one field entry in its own transaction, or in the caller's when one is open;
     * saveFormRecordEntity's pruning uses it.
     */
    public static void deleteFormRecordFieldEntity(Realm realm, final FormRecordFieldEntity recordFieldEntity) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmUtil.deleteEntity(realm, recordFieldEntity);
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteFormRecordFieldEntity", e);
        }
    }

    /**
     * Used both by the duplicate cleanup in getGeoInfoEntity and by the expiry sweep below.
     */
    public static void deleteGeoInfoEntity(Realm realm, final GeoInfoEntity geoInfoEntity) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmUtil.deleteEntity(realm, geoInfoEntity);
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteGeoInfoEntity", e);
        }
    }

    /**
     * Deletes geo entries whose expireDate is before date, walking from the last
     * index to the first.
     */
    public static void deleteExpiredGeoInfoEntities(Realm realm, final Date date) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    // lessThan is strict, so an entry whose expireDate equals date is kept. The
                    // query has no profile or language filter, so entries of every server are
                    // considered.
                    RealmResults<GeoInfoEntity> results = realm.where(GeoInfoEntity.class).lessThan("expireDate", date).findAll();
                    if (!results.isEmpty()) {
                        for (int i = results.size() - 1; i >= 0; i--) {
                            RealmUtil.deleteGeoInfoEntity(realm, results.get(i));
                        }
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteGeoInfoEntity", e);
        }
    }

    /**
     * Removes one lookup; used by duplicate cleanup, by deleteLookupEntities and by the report
     * cascade.
     */
    private static void deleteLookupEntity(Realm realm, final LookupEntity lookupEntity) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmUtil.deleteEntity(realm, lookupEntity);
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteLookupEntity", e);
        }
    }

    /**
     * Deletes every lookup of the current profile with that report code and option id, index 0
     * included.
     */
    public static void deleteLookupEntities(Realm realm, String reportCode, int optionId) {
        try {
            final RealmResults<LookupEntity> results = realm.where(LookupEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("report.reportCode", reportCode).equalTo("optionId", optionId).findAll();
            if (!results.isEmpty()) {
                runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int i = results.size() - 1; i >= 0; i--) {
                            RealmUtil.deleteLookupEntity(realm, results.get(i));
                        }
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteLookupEntity", e);
        }
    }

    /**
     * Deletes every profile with the lowercased URL, cascading through each cached report, and so
     * its logos, lookups and records, before the profile itself. RTagProfileEntity rows with that
     * URL are not touched.
     */
    public static void deleteProfileEntity(Realm realm, final String serverUrl) {
        try {
            final RealmResults<ProfileEntity> results = realm.where(ProfileEntity.class).equalTo("serverUrl", serverUrl.toLowerCase()).findAll();
            if (!results.isEmpty()) {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int i = results.size() - 1; i >= 0; i--) {
                            ProfileEntity entity = results.get(i);
                            if (entity.getCachedReports() != null) {
                                // Walked from the end because deleting a report removes it from
                                // cachedReports, which would shift the entries after it.
                                for (int j = entity.getCachedReports().size() - 1; j >= 0; j--) {
                                    RealmUtil.deleteReportEntity(realm, entity.getCachedReports().get(j));
                                }
                            }
                            RealmUtil.deleteEntity(realm, entity);
                        }
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteProfileEntity", e);
        }
    }

    /**
     * Removes one tag profile; used by duplicate cleanup and deleteRTagProfileEntities.
     */
    public static void deleteRTagProfileEntity(Realm realm, final RTagProfileEntity rTagProfileEntity) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmUtil.deleteEntity(realm, rTagProfileEntity);
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteRTagProfileEntity", e);
        }
    }

    /**
     * The query runs inside the transaction and compares the URL as given; every match is deleted,
     * index 0 included.
     */
    public static void deleteRTagProfileEntities(Realm realm, final String serverUrl, final int major, final int minor) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<RTagProfileEntity> results = realm.where(RTagProfileEntity.class).equalTo("serverUrl", serverUrl).equalTo("major", major).equalTo("minor", minor).findAll();
                    if (!results.isEmpty()) {
                        for (int i = results.size() - 1; i >= 0; i--) {
                            RealmUtil.deleteRTagProfileEntity(realm, results.get(i));
                        }
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteRTagProfileEntity", e);
        }
    }

    /**
     * Cascades logos, lookups, then form records with their offline folders, before the report
     * itself, because once the report is gone its lists can no longer be read. Each list is walked
     * from the end since every delete drops its entry from that list.
     */
    private static void deleteReportEntity(Realm realm, final ReportEntity reportEntity) {
        try {
            runInTransaction(realm, new RealmTransaction() {
                @Override
                public void execute(Realm caller) {
                    if (reportEntity.getFormLogos() != null) {
                        for (int i = reportEntity.getFormLogos().size() - 1; i >= 0; i--) {
                            RealmUtil.deleteFormLogoEntity(caller, reportEntity.getFormLogos().get(i));
                        }
                    }
                    if (reportEntity.getLookups() != null) {
                        for (int i = reportEntity.getLookups().size() - 1; i >= 0; i--) {
                            RealmUtil.deleteLookupEntity(caller, reportEntity.getLookups().get(i));
                        }
                    }
                    if (reportEntity.getFormRecords() != null) {
                        for (int i = reportEntity.getFormRecords().size() - 1; i >= 0; i--) {
                            RealmUtil.deleteFormRecordEntity(caller, reportEntity.getFormRecords().get(i));
                        }
                    }
                    RealmUtil.deleteEntity(caller, reportEntity);
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteReportEntity", e);
        }
    }

    /**
     * Deletes every report of the current profile with that code, each through the full cascade.
     */
    public static void deleteReportEntities(Realm realm, String reportCode) {
        try {
            final RealmResults<ReportEntity> results = realm.where(ReportEntity.class).equalTo("profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("reportCode", reportCode).findAll();
            if (!results.isEmpty()) {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int i = results.size() - 1; i >= 0; i--) {
                            RealmUtil.deleteReportEntity(realm, results.get(i));
                        }
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.deleteReportEntity", e);
        }
    }

    /**
     * Runs the body in the realm's open write transaction when there is one, otherwise in a new
     * executeTransaction, which commits on return and cancels and rethrows on an exception.
     * Joining the open transaction is what lets these helpers call one another, since Realm does
     * not allow a second transaction to begin on a realm already in one. When nested, nothing
     * commits until the outermost body finishes.
     */
    public static void runInTransaction(Realm realm, final RealmTransaction transaction) {
        if (realm.isInTransaction()) {
            transaction.execute(realm);
        } else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    transaction.execute(realm);
                }
            });
        }
    }

    /**
     * Returns the one shared pool created when the class loaded; it is never replaced.
     */
    public static ExecutorService getExecutorService() {
        return workerExecutor;
    }

    /**
     * Get-or-create for a logo entry of the current profile keyed by report code and field name. A
     * new entry gets a random UUID key and is linked both ways to its report, which is itself
     * found or created.
     */
    public static FormLogoEntity getFormLogoEntity(Realm realm, final String reportCode, final String fieldName) {
        final ValueHolder<FormLogoEntity> holder = new ValueHolder<FormLogoEntity>();
        try {
            RealmResults<FormLogoEntity> results = realm.where(FormLogoEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("report.reportCode", reportCode).equalTo("fieldName", fieldName).findAll();
            if (!results.isEmpty()) {
                holder.set(results.first());

                // Delete duplicates
                if (results.size() > 1) {
                    final RealmResults<FormLogoEntity> finalResults = results;
                    RealmUtil.runInTransaction(realm, new RealmTransaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (int i = finalResults.size() - 1; i >= 1; i--) {
                                RealmUtil.deleteFormLogoEntity(realm, finalResults.get(i));
                            }
                        }
                    });
                }
            } else {
                RealmUtil.runInTransaction(realm, new RealmTransaction() {
                    @Override
                    public void execute(Realm realm) {
                        ReportEntity reportEntity = RealmUtil.getReportEntity(realm, reportCode);
                        if (reportEntity.getFormLogos() == null) {
                            reportEntity.setFormLogos(new RealmList<FormLogoEntity>());
                        }
                        FormLogoEntity logoEntity = realm.createObject(FormLogoEntity.class, UUID.randomUUID().toString());
                        logoEntity.setFieldName(fieldName);
                        logoEntity.setReport(reportEntity);
                        reportEntity.getFormLogos().add(logoEntity);
                        RealmUtil.saveRealmEntity(realm, logoEntity);
                        holder.set(logoEntity);
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getFormLogoEntity", e);
        }
        return holder.get();
    }

    /**
     * Converts the stored record into a bean. getFormRecordEntity creates a missing record, so
     * asking for an unknown id leaves an empty record behind, which the listing purge deletes
     * unless it is saved with fields or details first.
     */
    public static FormRecord getFormRecord(Realm realm, String reportCode, String recordId) {
        FormRecordEntity formRecordEntity = RealmUtil.getFormRecordEntity(realm, reportCode, recordId);
        return (formRecordEntity != null) ? FormRecord.fromEntity(formRecordEntity) : null;
    }

    /**
     * Only top-level records of the current profile, those with a null parentRecord, purging
     * records with no action, an empty record id, or no fields and no details as it goes. Returns
     * the query's results, or null if the query throws.
     */
    public static RealmResults<FormRecordEntity> getFormRecordEntities(Realm realm) {
        RealmResults<FormRecordEntity> results = null;
        try {
            results = realm.where(FormRecordEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).isNull("parentRecord").findAll();
            for (FormRecordEntity entity : results) {
                if (entity.getAction() == null || RFormUtil.isEmpty(entity.getRecordId())) {
                    RealmUtil.deleteFormRecordEntity(realm, entity);
                } else if ((entity.getFields() == null || entity.getFields().isEmpty()) && (entity.getDetails() == null || entity.getDetails().isEmpty())) {
                    RealmUtil.deleteFormRecordEntity(realm, entity);
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getFormRecordEntities", e);
        }
        return results;
    }

    /**
     * Same purge as getFormRecordEntities, but for one report code and without the parentRecord
     * filter, so detail records come back along with top-level ones.
     */
    public static RealmResults<FormRecordEntity> getFormRecordEntitiesByReport(Realm realm, String reportCode) {
        RealmResults<FormRecordEntity> results = null;
        try {
            results = realm.where(FormRecordEntity.class).equalTo("report.profile.serverUrl", AppConfig.getInstance().getServiceURL().toLowerCase()).equalTo("report.reportCode", reportCode).findAll();
            if (results != null && !results.isEmpty()) {
                for (FormRecordEntity entity : results) {
                    if (entity.getAction() == null || RFormUtil.isEmpty(entity.getRecordId())) {
                        RealmUtil.deleteFormRecordEntity(realm, entity);
                    } else if ((entity.getFields() == null || entity.getFields().isEmpty()) && (entity.getDetails() == null || entity.getDetails().isEmpty())) {
                        RealmUtil.deleteFormRecordEntity(realm, entity);
                    }
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("RealmUtil.getFormRecordEntities", e);
        }
        return results;
    }

    /**
     * Mirrors Realm.Transaction so a body can be passed to runInTransaction, which decides whether
     * to open a transaction or join the open one; being a functional interface, it also accepts
     * lambdas.
     */
    @FunctionalInterface
    public interface RealmTransaction {
        void execute(Realm realm);
    }
}
