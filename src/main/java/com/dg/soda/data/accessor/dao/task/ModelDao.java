package com.dg.soda.data.accessor.dao.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dg.soda.entity.task.Model;
import com.dg.soda.entity.task.WeakEntity;

import java.util.List;

/**
 * 模型类的数据访问对象
 *
 */
public abstract class ModelDao<T extends Model> {
    protected Context mContext;  // 当前上下文
    protected String mContentAuthority;  // ContentProvider Authority

    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    ModelDao(Context context, String contentAuthority) {
        this.mContext = context;
        this.mContentAuthority = contentAuthority;
    }


    /********
     * 抽象方法
     ********/

    /**
     * 游标转实体模型
     *
     * @param cursor 游标，一次查询一条记录
     * @param clazz  实体模型类
     * @return <code>T</code>
     */
    protected abstract T toModel(Cursor cursor, Class<T> clazz);

    /**
     * 实体模型转存值
     *
     * @param entity 模型实体
     * @param full   true 全限加载，false增量加载
     * @return ContentValues
     */
    protected abstract ContentValues toValues(T entity, boolean full);

    /**
     * 查询全部
     *
     * @return 模型实体列表
     */
    public abstract List<T> findAll();

    /**
     * 查询全部
     *
     * @param clazz 实体类
     * @return 列表
     */
    protected abstract List<T> findAll(Class<T> clazz);


    /********
     * 功能方法
     ********/

    /**
     * 创建模型实体
     *
     * @param <T>   extends {@link WeakEntity}
     * @param clazz 实体模型类
     * @return T
     */
    protected static <T extends WeakEntity> T createEntity(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException();
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException();
        }
    }

}
