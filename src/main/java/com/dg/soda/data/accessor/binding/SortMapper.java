/*
 * Converts between sort-criteria rows and SortCriteria objects. A row holds an owning account id,
 * a type code, a title and a sort predicate string. toModel reads one row into a new object.
 * toValues builds ContentValues and, when the model has no positive id, stamps its created and
 * modified times and forces it visible on the model itself. The title and predicate are written
 * exactly as given, with no trimming.
 */
package com.dg.soda.data.accessor.binding;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.sort.SortCriteria;

public class SortMapper {

    /**
     * The cursor must already be on the row to read. getColumnIndexOrThrow fails loudly if the
     * projection lacks any of these columns.
     */
    public static SortCriteria toModel(Cursor cursor) {
        final SortCriteria criteria = new SortCriteria();
        criteria.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.SortColumns._id.name())));
        criteria.setAccountId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.account_id.name())));
        criteria.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.uuid.name())));
        criteria.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.created.name())));
        criteria.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.modified.name())));
        criteria.setVisible(Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.visible.name()))));
        criteria.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.position.name())));
        criteria.setType(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.type.name())));
        criteria.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.title.name())));
        criteria.setSortPredicate(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.sort_predicate.name())));
        return criteria;
    }

    public static ContentValues toValues(SortCriteria model) {
        final ContentValues values = new ContentValues();

        // With a positive id, the id is written and the model is left as it is. With an id of zero
        // or below, defaults are applied first.
        if (model.getId() > 0) {
            values.put(TableColumn.SortColumns._id.name(), model.getId());
        } else {
            // modified is filled before created because created copies it. For example, modified 0
            // and created 0 both become now. Modified 1200 with created 0 gives created 1200. A
            // nonzero created is kept.
            if (model.getModified() == 0) {
                model.setModified(System.currentTimeMillis());
            }
            if (model.getCreated() == 0) {
                model.setCreated(model.getModified());
            }

            // A criteria without a positive id is always stored as visible, whatever the caller
            // set.
            model.setVisible(true);
        }

        // The account id is written on both branches, so the ContentValues always carry the owner.
        values.put(TableColumn.SortColumns.account_id.name(), model.getAccountId());
        values.put(TableColumn.SortColumns.uuid.name(), model.getUuid());
        values.put(TableColumn.SortColumns.created.name(), model.getCreated());
        values.put(TableColumn.SortColumns.modified.name(), model.getModified());
        values.put(TableColumn.SortColumns.visible.name(), Converter.booleanToInt(model.isVisible()));
        values.put(TableColumn.SortColumns.position.name(), model.getPosition());
        values.put(TableColumn.SortColumns.type.name(), model.getType());
        values.put(TableColumn.SortColumns.title.name(), model.getTitle());
        values.put(TableColumn.SortColumns.sort_predicate.name(), model.getSortPredicate());
        return values;
    }
}
