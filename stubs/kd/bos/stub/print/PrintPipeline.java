/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.print;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.exception.KDBizException;
import kd.bos.print.PrintJob;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.MainDataVisitor;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.stub.Store;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;
import kd.bos.stub.meta.Metadata;

/**
 * The print pipeline without a renderer. For each job it reads the template metadata
 * (metadata/&lt;templateId&gt;.json: "kind": "print", "entity", "plugins": {"printService", "print"},
 * "dataSources": {"main": name (default the entity id), "custom": [names]}, "elements": [{"key",
 * "type": "text"|"barcode", "ds" (default the main one), "field"}]), then:
 * loads the bills from the store (in the job's order), calls customPrintDataEntities on the print
 * service plug-ins, turns each printed entity into a main data row (every field of the entity; a
 * reference gives its id under its name and its plain fields as "ref.field"), calls beforeLoadData and
 * afterLoadData on the print plug-ins, and then, per main row (one page each): loadCustomData for
 * every custom data source, and afterOutputElement on the print service plug-ins for every element.
 * The result is written as JSON to target/print/print-&lt;millis&gt;-&lt;n&gt;.json:
 * {"jobs": [{"templateId", "entity", "pageId", "billIds", "pages": [{"main": {field: value},
 * "custom": {dsName: [{field: value}]}, "elements": [{"key", "type", "value": {"text"|"barcode": "..."},
 * "hide"}]}]}]}; dates are written as "yyyy-MM-dd HH:mm:ss".
 */
public class PrintPipeline {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final AtomicLong COUNTER = new AtomicLong();

    /** Runs the jobs, writes one result file and returns its file: URL. */
    public static String createPdfUrl(List<PrintJob> printJobs) {
        JSONArray jobs = new JSONArray();
        for (PrintJob printJob : printJobs) {
            jobs.add(runJob(printJob));
        }
        JSONObject result = new JSONObject(true);
        result.put("jobs", jobs);
        File dir = new File("target/print");
        File file = new File(dir, "print-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + ".json");
        String text = JSON.toJSONStringWithDateFormat(result, DATE_FORMAT, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
        try {
            Files.createDirectories(dir.toPath());
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("Cannot write the print file: " + e.getMessage());
        }
        // The URL points to a JSON file on local disk, not to a rendered PDF as the platform's
        // print service returns.
        return file.getAbsoluteFile().toURI().toString();
    }

    /**
     * A list's print preview: prints the given bills of the entity with its template "&lt;entity&gt;_prt"
     * and returns the file: URL.
     */
    public static String preview(String pageId, String entity, List<Object> pkIds) {
        PrintJob job = new PrintJob(pageId, entity);
        job.setBillIds(pkIds);
        job.setTemplateId(entity + "_prt");
        return createPdfUrl(Collections.singletonList(job));
    }

    private static JSONObject runJob(PrintJob job) {
        JSONObject template = job.getTemplateId() == null ? null : Metadata.raw(job.getTemplateId());
        if (template == null) {
            throw new KDBizException("No print template: " + job.getTemplateId());
        }
        String entity = template.getString("entity") != null ? template.getString("entity") : job.getFormId();
        EntityMeta meta = EntityMeta.get(entity);
        JSONObject dsConfig = template.getJSONObject("dataSources");
        String mainDsName = dsConfig != null && dsConfig.getString("main") != null ? dsConfig.getString("main") : entity;
        List<String> customDsNames = new ArrayList<>();
        if (dsConfig != null && dsConfig.getJSONArray("custom") != null) {
            customDsNames = dsConfig.getJSONArray("custom").toJavaList(String.class);
        }
        JSONObject pluginConfig = template.getJSONObject("plugins");
        List<AbstractPrintServicePlugin> servicePlugins = newPlugins(pluginConfig, "printService");
        List<AbstractPrintPlugin> printPlugins = newPlugins(pluginConfig, "print");

        // The bills, then the print service plug-ins may replace them.
        List<Object> pkIds = new ArrayList<>(job.getBillIds());
        List<DynamicObject> dataEntities = new ArrayList<>();
        for (Object pkId : pkIds) {
            DynamicObject bill = Store.get(entity, pkId);
            if (bill != null) {
                dataEntities.add(bill);
            }
        }
        MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(entity);
        CustomPrintDataEntitiesArgs entitiesArgs = new CustomPrintDataEntitiesArgs(mainDsName, pkIds, type, dataEntities);
        for (AbstractPrintServicePlugin plugin : servicePlugins) {
            plugin.customPrintDataEntities(entitiesArgs);
        }

        // Main data source.
        PrtDataSource mainDs = new PrtDataSource(mainDsName);
        for (AbstractPrintPlugin plugin : printPlugins) {
            plugin.beforeLoadData(new BeforeLoadDataEvent());
        }
        List<DataRowSet> mainRows = new ArrayList<>();
        if (entitiesArgs.getDataEntities() != null) {
            for (DynamicObject dataEntity : entitiesArgs.getDataEntities()) {
                mainRows.add(toRow(dataEntity, meta));
            }
        }
        AfterLoadDataEvent afterMain = new AfterLoadDataEvent(mainDs, mainRows);
        for (AbstractPrintPlugin plugin : printPlugins) {
            plugin.afterLoadData(afterMain);
        }
        mainRows = afterMain.getDataRowSets();

        // One page per main row: its custom data sources and its elements.
        JSONArray pages = new JSONArray();
        for (DataRowSet mainRow : mainRows) {
            MainDataVisitor visitor = new MainDataVisitor(mainRow);
            Map<String, List<DataRowSet>> customRows = new LinkedHashMap<>();
            for (String dsName : customDsNames) {
                PrtDataSource customDs = new PrtDataSource(dsName);
                List<DataRowSet> rows = new ArrayList<>();
                for (AbstractPrintPlugin plugin : printPlugins) {
                    plugin.setMainDataVisitor(visitor);
                    plugin.beforeLoadData(new BeforeLoadDataEvent());
                }
                CustomDataLoadEvent loadEvent = new CustomDataLoadEvent(customDs, rows);
                for (AbstractPrintPlugin plugin : printPlugins) {
                    plugin.loadCustomData(loadEvent);
                }
                AfterLoadDataEvent afterCustom = new AfterLoadDataEvent(customDs, rows);
                for (AbstractPrintPlugin plugin : printPlugins) {
                    plugin.afterLoadData(afterCustom);
                }
                customRows.put(dsName, afterCustom.getDataRowSets());
            }

            JSONArray elements = new JSONArray();
            JSONArray elementConfigs = template.getJSONArray("elements");
            if (elementConfigs != null) {
                for (int i = 0; i < elementConfigs.size(); i++) {
                    JSONObject config = elementConfigs.getJSONObject(i);
                    String elementType = config.getString("type") != null ? config.getString("type") : "text";
                    String ds = config.getString("ds");
                    DataRowSet source = mainRow;
                    if (ds != null && !ds.equals(mainDsName)) {
                        List<DataRowSet> rows = customRows.get(ds);
                        source = rows == null || rows.isEmpty() ? null : rows.get(0);
                    }
                    Field field = source == null ? null : source.getField(config.getString("field"));
                    Map<String, Object> value = new LinkedHashMap<>();
                    value.put(elementType, text(field == null ? null : field.getValue()));
                    OutputElement output = new OutputElement(config.getString("key"), elementType, value);
                    OutputElementArgs outputArgs = new OutputElementArgs(output);
                    for (AbstractPrintServicePlugin plugin : servicePlugins) {
                        plugin.afterOutputElement(outputArgs);
                    }
                    JSONObject element = new JSONObject(true);
                    element.put("key", output.getKey());
                    element.put("type", output.getType());
                    element.put("value", output.getValue());
                    element.put("hide", output.isHide());
                    elements.add(element);
                }
            }

            JSONObject page = new JSONObject(true);
            page.put("main", rowValues(mainRow));
            JSONObject custom = new JSONObject(true);
            for (Map.Entry<String, List<DataRowSet>> entry : customRows.entrySet()) {
                JSONArray rows = new JSONArray();
                if (entry.getValue() != null) {
                    for (DataRowSet row : entry.getValue()) {
                        rows.add(rowValues(row));
                    }
                }
                custom.put(entry.getKey(), rows);
            }
            page.put("custom", custom);
            page.put("elements", elements);
            pages.add(page);
        }

        JSONObject result = new JSONObject(true);
        result.put("templateId", job.getTemplateId());
        result.put("entity", entity);
        result.put("pageId", job.getPageId());
        result.put("billIds", pkIds);
        result.put("pages", pages);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> newPlugins(JSONObject pluginConfig, String kind) {
        List<T> plugins = new ArrayList<>();
        if (pluginConfig == null || pluginConfig.getJSONArray(kind) == null) {
            return plugins;
        }
        for (String className : pluginConfig.getJSONArray(kind).toJavaList(String.class)) {
            try {
                plugins.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create print plug-in " + className, e);
            }
        }
        return plugins;
    }

    /** A main data row: every field of the entity (entries and multi references left out). */
    private static DataRowSet toRow(DynamicObject dataEntity, EntityMeta meta) {
        DataRowSet row = new DataRowSet();
        for (FieldMeta fieldMeta : meta.getFields().values()) {
            String name = fieldMeta.getName();
            String fieldType = fieldMeta.getType();
            if ("entry".equals(fieldType) || "mulref".equals(fieldType)) {
                continue;
            }
            if ("ref".equals(fieldType)) {
                Object value = dataEntity.get(name);
                DynamicObject ref = value instanceof DynamicObject ? (DynamicObject) value : null;
                row.put(name, new Field(ref == null ? null : ref.getPkValue()));
                EntityMeta refMeta = ref == null ? null : EntityMeta.get(fieldMeta.getRefEntity());
                if (refMeta != null) {
                    for (FieldMeta sub : refMeta.getFields().values()) {
                        String subType = sub.getType();
                        if (!"entry".equals(subType) && !"mulref".equals(subType) && !"ref".equals(subType)) {
                            row.put(name + "." + sub.getName(), field(ref, sub.getName(), subType));
                        }
                    }
                }
            } else {
                row.put(name, field(dataEntity, name, fieldType));
            }
        }
        return row;
    }

    private static Field field(DynamicObject obj, String name, String fieldType) {
        if ("text".equals(fieldType) || "localetext".equals(fieldType) || "combo".equals(fieldType)) {
            return new TextField(obj.get(name) == null ? null : obj.getString(name));
        }
        Object value = obj.get(name);
        if ("integer".equals(fieldType)) {
            return new IntegerField(value instanceof Number ? ((Number) value).intValue() : null);
        }
        return new Field(value);
    }

    private static Map<String, Object> rowValues(DataRowSet row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Field> entry : row.getFields().entrySet()) {
            values.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getValue());
        }
        return values;
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        return value.toString();
    }
}
