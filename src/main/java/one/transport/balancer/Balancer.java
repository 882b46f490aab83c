/*
 * Picks one server from each new server list while keeping state between calls: the previous list
 * and the server chosen last time. Servers are matched to their previous entries by name. Each
 * positive-weight server's share of the old total weight is compared with its share of the new
 * total. The current server is kept if its share did not shrink, or by a random draw if it did.
 * Otherwise the choice is random among servers whose share grew, weighted by how much it grew.
 */
package one.transport.balancer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Balancer {

    private final Random random;

    private List<Server> servers = Collections.emptyList();
    private Server current;

    public Balancer(Random random) {
        this.random = random;
    }

    /**
     * The list is copied into servers before the choice, so the next call compares against this
     * list even when this call returns null.
     */
    public Server choose(List<Server> newServers) {
        Map<String, Server> oldServers = new HashMap<>();
        long oldWeightTotal = 0;
        for (Server server : servers) {
            oldServers.put(server.name, server);
            oldWeightTotal += server.weight;
        }

        servers = new ArrayList<>(newServers);

        List<Candidate> v = new ArrayList<>();

        long newWeightTotal = 0;
        Candidate oldCurrent = null;
        for (Server newServer : newServers) {
            if (newServer.weight <= 0) {
                continue;
            }
            Server oldServer = oldServers.get(newServer.name);
            Candidate candidate = new Candidate(oldServer, newServer);
            v.add(candidate);
            newWeightTotal += candidate.weight;

            // Matching is by object identity with the Server returned last time, so only a
            // same-named server from the previous list can continue as current.
            if (oldServer != null && oldServer == current) {
                oldCurrent = candidate;
            }
        }

        List<Candidate> candidates = new ArrayList<>(v.size());
        double sum = 0.0;
        for (Candidate c : v) {
            double share1 = oldWeightTotal > 0 ? (double) c.oldWeight / oldWeightTotal : 0;
            c.targetShare = share1;

            double share2 = newWeightTotal > 0 ? (double) c.weight / newWeightTotal : 0;
            c.actualShare = share2;

            double deficit = share2 - share1;
            c.deficit = deficit;

            // Only servers that gained share take part in the draw. For example, old weights A=1,
            // B=1 give 0.5 each, and new weights A=1, B=3 give 0.25 and 0.75. A's deficit is -0.25
            // and B's is +0.25, so only B enters and sum is 0.25. On the first call the old total
            // is 0, so every positive-weight server enters, weighted by its new share.
            if (deficit > 1.0e-5) {
                sum += deficit;
                candidates.add(c);
            }
        }

        if (oldCurrent != null) {
            // a) new weight property similar to old
            if (oldCurrent.deficit > -1.0e-5) {
                current = oldCurrent.server;
                return current;
            }

            // b) bias to keep same connection
            boolean useOld = random.nextDouble() < (oldCurrent.actualShare / oldCurrent.targetShare);
            if (useOld) {
                current = oldCurrent.server;
                return current;
            }
        }

        // weighted random choice
        double value = random.nextDouble() * sum;
        for (Candidate candidate : candidates) {
            value -= candidate.deficit;
            if (value < 1.0e-5) {
                current = candidate.server;
                return current;
            }
        }
        // This is reached when no server gained share, for example with an empty list or only zero
        // weights. current is cleared, so the next call has nothing to keep.
        current = null;
        return null;
    }

    /**
     * One Candidate exists per positive-weight server in the new list. oldWeight is 0 when no
     * same-named server existed before.
     */
    private static class Candidate {
        double targetShare;
        double actualShare;
        double deficit;

        final Server oldServer;
        final Server server;
        final int oldWeight;
        final int weight;

        public Candidate(Server oldServer, Server newServer) {
            this.oldServer = oldServer;
            this.server = newServer;
            this.oldWeight = oldServer != null ? oldServer.weight : 0;
            this.weight = newServer.weight;
        }
    }
}
