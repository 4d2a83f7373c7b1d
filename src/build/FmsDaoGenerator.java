/*
 * Defines, at build time, a one-entity schema at version 1 and has greenDAO generate its Java
 * classes into the folder named by the first argument. The entity has a generated Long id and five
 * string columns.
 */
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

import java.io.File;

/**
 * Build step: greenDAO's generator writes the Extinguisher entity (cn.com.fenvolio.fms.model)
 * and DaoMaster, DaoSession and ExtinguisherDao (com.greendao.gen) into the folder given.
 */
public class FmsDaoGenerator {
    public static void main(String[] args) throws Exception {
        Schema schema = new Schema(1, "cn.com.fenvolio.fms.model");
        schema.setDefaultJavaPackageDao("com.greendao.gen");
        Entity extinguisher = schema.addEntity("Extinguisher");
        extinguisher.addIdProperty();
        extinguisher.addStringProperty("mhqbm");
        extinguisher.addStringProperty("xcr");
        extinguisher.addStringProperty("xcsj");
        extinguisher.addStringProperty("xcjwd");
        extinguisher.addStringProperty("location");
        // The folder is created first because greenDAO's generator refuses to write into a folder
        // that doesn't exist. A missing first argument fails here with an index error.
        new File(args[0]).mkdirs();
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
