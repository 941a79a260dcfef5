package com.adventnet.netutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.netutils.fw.threadpool.ThreadPool;
import com.adventnet.netutils.fw.util.SubnetList;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The subnet list of a router, read from its routing table over SNMP (snmpd on loopback, port snmp.test.port). */
public class SubnetListTest {

    private static final int PORT = Integer.getInteger("snmp.test.port", 16100);

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /** dotted form of a /proc/net/route field (hex, host byte order) */
    private static String dotted(String hex) {
        long v = Long.parseLong(hex, 16);
        return (v & 255) + "." + (v >> 8 & 255) + "." + (v >> 16 & 255) + "." + (v >> 24 & 255);
    }

    @Test
    public void subnetsAreTheNetworkRoutesOfTheRouter() throws Exception {
        Vector subnets = SubnetList.getSubnetList("127.0.0.1", "public", PORT, 1, 5, new ThreadPool(2));
        Set expected = new HashSet();
        List<String> lines = Files.readAllLines(Paths.get("/proc/net/route"));
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.trim().split("\\s+");
            String ip = dotted(f[1]);
            String mask = dotted(f[7]);
            if (!ip.equals("0.0.0.0") && !ip.startsWith("127.") && !mask.equals("255.255.255.255")) {
                expected.add(new Vector(Arrays.asList(ip, mask)));
            }
        }
        assertFalse(expected.isEmpty());
        assertEquals(expected, new HashSet(subnets));
    }

    @Test
    public void routerThatDoesNotAnswerHasNoSubnets() throws Exception {
        assertEquals(0, SubnetList.getSubnetList("127.0.0.1", "public", TestServer.freePort(), 0, 1, new ThreadPool(2)).size());
    }
}
