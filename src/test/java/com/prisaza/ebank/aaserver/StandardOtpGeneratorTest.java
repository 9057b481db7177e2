/*
 * Checks the shared OtpGenerator from OtpGeneratorFactory against the published HOTP test values
 * and against a key it cannot parse. The dto helper fills every field the generator reads, so each
 * case differs only in its arguments.
 */
package com.prisaza.ebank.aaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric, as its logger is logback-android's. */
@RunWith(RobolectricTestRunner.class)
public class StandardOtpGeneratorTest {

    private static GenerateOtpDto dto(String secretKey, String pin, long time, int period, int length) {
        GenerateOtpDto dto = new GenerateOtpDto();
        dto.setSecretKey(secretKey);
        dto.setPin(pin);
        dto.setCurrentTime(time);
        dto.setTimePeriod(period);
        dto.setOtpLength(length);
        return dto;
    }

    /** RFC 4226's HOTP values: secret and PIN together make up its key, the counter is time / period. */
    @Test
    public void givesTheHotpValuesOfRfc4226() throws Exception {
        String[] expected = {"755224", "287082", "359152", "969429", "338314",
                "254676", "287922", "162583", "399871", "520489"};
        OtpGenerator generator = OtpGeneratorFactory.getInstance();
        for (int counter = 0; counter < expected.length; counter++) {
            // A period of 1 makes the time equal the counter. The 32-hex-digit secret plus the
            // 8-hex-digit PIN join into the same 40-hex-digit key used below with an empty PIN.
            assertEquals(expected[counter], generator.generateOtp(
                    dto("31323334353637383930313233343536", "37383930", counter, 1, 6)));
        }
        // 30-second steps: time 59 is still step 1
        assertEquals("287082", generator.generateOtp(dto("3132333435363738393031323334353637383930", "", 59, 30, 6)));
    }

    @Test
    public void anOddLengthKeyThrows() {
        // Secret "abc" and PIN "12" join into 5 hex digits, which do not make whole bytes.
        assertThrows(OtpGenerationException.class,
                () -> OtpGeneratorFactory.getInstance().generateOtp(dto("abc", "12", 0, 1, 6)));
    }
}
