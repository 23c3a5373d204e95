/*
 * Stand-in for the gateway framework's account service: the customers' accounts come from the data
 * file bank-acnts.json in stubs/.
 */
package kd.ebg.egf.common.framework.service.acnt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ebg.egf.common.model.bank.BankAcnt;

public class BankAcntService {
    private static final BankAcntService INSTANCE = new BankAcntService();

    private final List<BankAcnt> acnts;

    private BankAcntService() {
        try (InputStream in = BankAcntService.class.getResourceAsStream("/bank-acnts.json")) {
            acnts = new ObjectMapper().readValue(in, new TypeReference<List<BankAcnt>>() { });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BankAcntService getInstance() {
        return INSTANCE;
    }

    /**
     * The customer's account with that number, or null.
     */
    public BankAcnt selectByCustomIDAndAccNo(String accNo, String customID) {
        return acnts.stream()
                .filter(acnt -> acnt.getAccNo().equals(accNo) && acnt.getCustomID().equals(customID))
                .findFirst().orElse(null);
    }
}
