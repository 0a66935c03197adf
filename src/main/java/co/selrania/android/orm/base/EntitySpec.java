/*
 * The reflective model of one entity class, built once per repository and used in both directions.
 * createTableSql and toValues turn fields into a table and a row. fromCursor turns a row back into
 * a new entity and attaches its relations, and runHooks invokes the annotated lifecycle methods.
 * The fields come from the class and all its superclasses, and the same lists drive every method,
 * so column names always match the field names or _id.
 */
package co.selrania.android.orm.base;

import android.content.ContentValues;
import android.database.Cursor;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.ManyToOne;
import co.selrania.android.orm.annotation.OneToMany;
import co.selrania.android.orm.annotation.PostLoad;
import co.selrania.android.orm.annotation.PrePersist;
import co.selrania.android.orm.annotation.PreUpdate;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.query.filter.EqualsFilter;
import co.selrania.android.orm.type.ISO8601Date;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * How an entity class is stored: its table (named as the class), one column per {@link Column}
 * field (named as the field; the {@link PrimaryKey} field is "_id"), its relations and its hooks.
 * Numbers and booleans (1 or 0) are INTEGER or REAL columns, strings and {@link ISO8601Date}s
 * text, other types JSON text.
 */
public class EntitySpec<T extends BaseEntity> {

    static final String ID = "_id";
    private static final Gson GSON = new Gson();

    /** The table name. */
    public final String name;

    private final Class<T> mEntityClass;
    private final List<Field> mColumns = new ArrayList<>();
    private final List<Field> mManyToOne = new ArrayList<>();
    private final List<Field> mOneToMany = new ArrayList<>();
    private Field mPrimaryKey;

    EntitySpec(Class<T> entityClass) {
        mEntityClass = entityClass;
        // The simple name is used, so two entity classes with the same simple name in different
        // packages share one table.
        name = entityClass.getSimpleName();
        for (Class<?> c = entityClass; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                // Column is checked first, so a field with both Column and a relation annotation
                // counts only as a column. A PrimaryKey without Column is ignored.
                if (field.isAnnotationPresent(Column.class)) {
                    mColumns.add(field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        mPrimaryKey = field;
                    }
                } else if (field.isAnnotationPresent(ManyToOne.class)) {
                    mManyToOne.add(field);
                } else if (field.isAnnotationPresent(OneToMany.class)) {
                    mOneToMany.add(field);
                }
            }
        }
    }

    String createTableSql() {
        // Example: @PrimaryKey @Column long id, @Column String title and @Column boolean live give
        // CREATE TABLE IF NOT EXISTS Track (_id INTEGER PRIMARY KEY, title TEXT, live INTEGER).
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (")
                .append(ID).append(mPrimaryKey == null ? " TEXT" : sqlType(mPrimaryKey.getType())).append(" PRIMARY KEY");
        for (Field field : mColumns) {
            if (field != mPrimaryKey) {
                sql.append(", ").append(field.getName()).append(sqlType(field.getType()));
            }
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return " REAL";
        }
        // Every remaining primitive, Number subclass or Boolean maps to INTEGER. Anything else,
        // including String and objects stored as JSON, is TEXT.
        boolean integer = type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class;
        return integer ? " INTEGER" : " TEXT";
    }

    ContentValues toValues(T entity) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        if (mPrimaryKey == null) {
            values.put(ID, entity.getId());
        }
        for (Field field : mColumns) {
            String column = field == mPrimaryKey ? ID : field.getName();
            Object value = field.get(entity);
            // Every column is written, NULL included, so an update overwrites all stored columns
            // with the entity's current values.
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                // Other Numbers go through longValue, which drops any fraction: a BigDecimal of
                // 2.7 is stored as 2.
                values.put(column, ((Number) value).longValue());
            } else if (value instanceof String || value instanceof ISO8601Date) {
                values.put(column, value.toString());
            } else {
                // Any other type is stored as Gson's JSON text and read back with the field's
                // generic type.
                values.put(column, GSON.toJson(value));
            }
        }
        return values;
    }

    /**
     * Reads the columns the cursor holds, sets the relations and runs the {@link PostLoad} hooks.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    T fromCursor(Cursor cursor, BaseDatabaseManager databaseManager) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> constructor = mEntityClass.getDeclaredConstructor();
        // setAccessible lets a private no-argument constructor work. A class without one fails
        // with NoSuchMethodException, which the repository wraps in IllegalStateException.
        constructor.setAccessible(true);
        T entity = constructor.newInstance();
        for (Field field : mColumns) {
            int index = cursor.getColumnIndex(field == mPrimaryKey ? ID : field.getName());
            // A column missing from the cursor leaves its field untouched. So does a NULL for a
            // primitive field, where setting null would throw. Such fields keep the values the
            // constructor gave them.
            if (index >= 0 && !(cursor.isNull(index) && field.getType().isPrimitive())) {
                field.set(entity, cursor.isNull(index) ? null : read(cursor, index, field));
            }
        }
        for (Field field : mManyToOne) {
            int index = cursor.getColumnIndex(field.getAnnotation(ManyToOne.class).mappedBy());
            String id = index < 0 ? null : cursor.getString(index);
            field.set(entity, new LazyEntity(databaseManager, typeArgument(field), id));
        }
        for (Field field : mOneToMany) {
            String mappedBy = field.getAnnotation(OneToMany.class).mappedBy();
            // getRepository may create the related repository and its table here. The id comes
            // from getId() after the columns are set.
            field.set(entity, new OneToManyList(databaseManager.getRepository(typeArgument(field)), mappedBy, entity.getId()));
        }
        // Hooks run last, so they see the columns and relations already filled in.
        runHooks(PostLoad.class, entity);
        return entity;
    }

    private static Object read(Cursor cursor, int index, Field field) {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == ISO8601Date.class) {
            return new ISO8601Date(cursor.getString(index));
        }
        // The generic type lets Gson rebuild fields such as List<String> with their element type.
        return GSON.fromJson(cursor.getString(index), field.getGenericType());
    }

    private static Class typeArgument(Field field) {
        // The field must be declared with a type argument, such as List<Track> or
        // LazyEntity<Artist>. The first argument is taken, and a raw type fails the
        // ParameterizedType cast.
        return (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    /** Runs each method of the entity that carries the hook annotation, once. */
    void runHooks(Class<? extends Annotation> hook, T entity) throws ReflectiveOperationException {
        // Starts at the entity class and climbs, so a subclass's hooks run before its
        // superclass's. Within one class, getDeclaredMethods returns methods in no set order.
        for (Class<?> c = mEntityClass; c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(hook)) {
                    method.setAccessible(true);
                    // Hooks take no arguments. An exception thrown by a hook arrives wrapped in
                    // InvocationTargetException.
                    method.invoke(entity);
                }
            }
        }
    }

    /**
     * The entities whose mappedBy column holds the id, read on first use.
     */
    private static class OneToManyList<E extends BaseEntity> extends AbstractList<E> {
        private final BaseRepository<E> mRepository;
        private final String mMappedBy;
        private final String mId;
        /**
         * Null until the first get or size. After that the loaded rows are kept, so later changes
         * to the table are not seen.
         */
        private List<E> mList;

        OneToManyList(BaseRepository<E> repository, String mappedBy, String id) {
            mRepository = repository;
            mMappedBy = mappedBy;
            mId = id;
        }

        private List<E> list() {
            if (mList == null) {
                // Example: a Track repository, mappedBy artistId and id 7 select every Track row
                // whose artistId equals 7.
                mList = mRepository.getObjectListFromCursor(mRepository.select().where(new EqualsFilter(mMappedBy, mId)).cursor());
            }
            return mList;
        }

        @Override
        public E get(int index) {
            return list().get(index);
        }

        @Override
        public int size() {
            return list().size();
        }
    }
}
