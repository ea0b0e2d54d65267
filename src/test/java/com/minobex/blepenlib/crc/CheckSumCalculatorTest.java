/*
 * Runs CheckSumCalculator with CrcConfig.config over a fixed list of command frames written in
 * hex.
 */
package com.minobex.blepenlib.crc;

import com.minobex.blepenlib.utils.ByteUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CheckSumCalculatorTest {
    /** Every command BlePenStreamManager writes as it stands ends with its CRC-8/ITU. */
    @Test
    public void reproducesTheCrcOfEveryHardCodedCommand() {
        String[] commands = {"02000083", "020300BC", "0208002B", "021000D4", "02100101C9", "02110113DC",
                "02110208009E", "0212010018", "021201011F", "0212010216", "0212010311", "02140080", "02150095",
                "021700BF", "0218007C", "02190069", "021B0043"};
        for (String command : commands) {
            byte[] bytes = ByteUtils.hexToBytes(command);
            // The last byte is left out of the sum and compared unsigned, so for 02000083 the sum
            // over 02 00 00 must be 0x83.
            long crc = new CheckSumCalculator(CrcConfig.config).calculate(bytes, 0, bytes.length - 1);
            assertEquals(command, bytes[bytes.length - 1] & 0xFF, crc);
        }
    }
}
