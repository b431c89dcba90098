/*
 * Builds the greenDAO session that hands out the single DAO for UserInfoDB rows. The DAO works on
 * a per-session clone of the entity config, and that clone holds the identity scope that clear()
 * empties.
 */
package com.talleto.skin.greendao;

import com.talleto.skin.entity.UserInfoDB;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    public final DaoConfig userInfoDBDaoConfig;

    public final UserInfoDBDao userInfoDBDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);
        //获得针对UserInfoDBDao这个类的实体的配置(都在daoConfigMap中)
        userInfoDBDaoConfig = daoConfigMap.get(UserInfoDBDao.class).clone();
        //按给定类型初始化身份作用域
        userInfoDBDaoConfig.initIdentityScope(type);

        //获得该实体相关的DAO类对象（该对象就是我们需要操作此数据实体或数据库的工具）
        userInfoDBDao = new UserInfoDBDao(userInfoDBDaoConfig, this);


        // Registering under UserInfoDB.class lets the session's generic entity methods route that
        // class to this DAO.
        registerDao(UserInfoDB.class, userInfoDBDao);
    }

    public void clear() {
        userInfoDBDaoConfig.clearIdentityScope();
    }

    public UserInfoDBDao getUserInfoDBDao() {
        return userInfoDBDao;
    }

}
