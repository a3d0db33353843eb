package krc.net.udt4;

/**
 * Transfer statistics for one UDT socket, returned by UDT.getTraceInfo. Java has no setters for
 * these fields, so every value comes from the native side. Fields ending in Total are running
 * counters for the connection, and the unsuffixed fields beside them count the same events
 * separately from those totals. Several loss, retransmit, ACK and NAK counters are int while the
 * sent and received counters are long.
 */
public class UdtTraceInfo {

    private long msTimeStamp;	// timestamp, in milliseconds

    private long pktSentTotal;  // total number of sent data packets
    private long pktRecvTotal;  // total number of received packets
    private int pktSndLossTotal;  // total number of lost packets (sender side)
    private int pktRcvLossTotal;  // total number of lost packets (receiver side)
    private int pktRetransTotal;  // total number of retransmitted packets
    private int pktSentACKTotal;  // total number of sent ACK packets
    private int pktRecvACKTotal;  // total number of received ACK packets
    private int pktSentNAKTotal;  // total number of sent NAK packets
    private int pktRecvNAKTotal;  // total number of received NAK packets

    private long pktSent;  // number of sent data packets
    private long pktRecv;  // number of received packets
    private int pktSndLoss;  // number of lost packets (sender side)
    private int pktRcvLoss;  // number of lost packets (receiver side)
    private int pktRetrans;  // number of retransmitted packets
    private int pktSentACK;  // number of sent ACK packets
    private int pktRecvACK;  // number of received ACK packets
    private int pktSentNAK;  // number of sent NAK packets
    private int pktRecvNAK;  // number of received NAK packets

    private double mbpsSendRate;  // sending rate in Mb/s
    private double mbpsRecvRate;  // receiving rate in Mb/s

    private double usPktSndPeriod;  // packet sending period, in microseconds
    private int pktFlowWindow;	    // flow window size, in number of packets
    private int pktCongestionWindow;  // congestion window size, in number of packets
    private int pktFlightSize;	// number of packets on flight

    private double msRTT;  // RTT, in milliseconds
    private double mbpsBandwidth;  // bandwidth, in Mb/s


    private int byteAvailSndBuf;  // number of bytes available in UDT sender buffer
    private int byteAvailRcvBuf;  // number of bytes available in UDT receiver buffer

    /**
     * Prints every field in declaration order on one line, for logging the output of the perfmon
     * stats thread.
     */
    @Override
        public String toString() {
            return "TraceInfo{" + "msTimeStamp=" + msTimeStamp +
                ", pktSentTotal=" + pktSentTotal + ", pktRecvTotal=" + pktRecvTotal +
                ", pktSndLossTotal=" + pktSndLossTotal +
                ", pktRcvLossTotal=" + pktRcvLossTotal + ", pktRetransTotal=" + pktRetransTotal +
                ", pktSentACKTotal=" + pktSentACKTotal + ", pktRecvACKTotal=" + pktRecvACKTotal +
                ", pktSentNAKTotal=" + pktSentNAKTotal + ", pktRecvNAKTotal=" + pktRecvNAKTotal +
                ", pktSent=" + pktSent + ", pktRecv=" + pktRecv +
                ", pktSndLoss=" + pktSndLoss + ", pktRcvLoss=" + pktRcvLoss +
                ", pktRetrans=" + pktRetrans + ", pktSentACK=" + pktSentACK +
                ", pktRecvACK=" + pktRecvACK + ", pktSentNAK=" + pktSentNAK +
                ", pktRecvNAK=" + pktRecvNAK + ", mbpsSendRate=" + mbpsSendRate +
                ", mbpsRecvRate=" + mbpsRecvRate + ", usPktSndPeriod=" + usPktSndPeriod +
                ", pktFlowWindow=" + pktFlowWindow + ", pktCongestionWindow=" + pktCongestionWindow +
                ", pktFlightSize=" + pktFlightSize + ", msRTT=" + msRTT +
                ", mbpsBandwidth=" + mbpsBandwidth +
                ", byteAvailSndBuf=" + byteAvailSndBuf + ", byteAvailRcvBuf=" + byteAvailRcvBuf +
                '}';
        }

}
