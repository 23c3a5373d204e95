/*
 * Finds a bank version's implementations from the resource bank-bundle.properties, which lists
 * each bank version's classes ("BANK_VERSION=class,class"). Every call makes new instances.
 */
package kd.ebg.note.common.framework.frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.google.common.base.Splitter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class BankBundleManager {
    private static final BankBundleManager INSTANCE = new BankBundleManager();

    private final Properties bundles = new Properties();

    private BankBundleManager() {
        try (InputStream in = BankBundleManager.class.getResourceAsStream("/bank-bundle.properties")) {
            if (in != null) {
                bundles.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BankBundleManager getInstance() {
        return INSTANCE;
    }

    /**
     * The bank version's implementations of that type, in the order the resource lists them.
     */
    public <T> List<T> getImpls(String bankVersionID, Class<T> type) {
        List<T> impls = new ArrayList<>();
        for (String className : Splitter.on(',').trimResults().omitEmptyStrings().split(bundles.getProperty(String.valueOf(bankVersionID), ""))) {
            try {
                Class<?> clazz = Class.forName(className);
                if (type.isAssignableFrom(clazz)) {
                    impls.add(type.cast(clazz.getDeclaredConstructor().newInstance()));
                }
            } catch (ReflectiveOperationException e) {
                throw EBExceiptionUtil.serviceException(e);
            }
        }
        return impls;
    }

    /**
     * A new instance of the bank version's class of that name when it is of that type, else a
     * service exception.
     */
    public <T> T getImplByClassName(String bankVersionID, Class<T> type, String className) {
        return getImpls(bankVersionID, type).stream()
                .filter(impl -> impl.getClass().getName().equals(className)).findFirst()
                .orElseThrow(() -> EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%1$s未找到%2$s类型的实现类%3$s。",
                        "BankBundleManager_0", "ebg-note-common", new Object[0]), bankVersionID, type.getSimpleName(), className)));
    }
}
