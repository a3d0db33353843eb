// Stand-in server's UDT sender (a test stand-in, not the product): listens on a free UDT port on
// 127.0.0.1, prints that port, accepts one receiver and sends it what arrives on standard input
// until either side ends.
#include <arpa/inet.h>
#include <netinet/in.h>
#include <unistd.h>
#include <cstdio>
#include <cstring>
#include <udt/udt.h>

int main() {
    UDT::startup();
    UDTSOCKET server = UDT::socket(AF_INET, SOCK_STREAM, 0);
    sockaddr_in addr;
    std::memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    inet_pton(AF_INET, "127.0.0.1", &addr.sin_addr);
    if (UDT::bind(server, (sockaddr*) &addr, sizeof(addr)) == UDT::ERROR || UDT::listen(server, 1) == UDT::ERROR) {
        std::fprintf(stderr, "udtsend: %s\n", UDT::getlasterror().getErrorMessage());
        return 1;
    }
    int len = sizeof(addr);
    UDT::getsockname(server, (sockaddr*) &addr, &len);
    std::printf("%d\n", ntohs(addr.sin_port));
    std::fflush(stdout);

    alarm(30);  // no receiver within 30 s ends the sender
    sockaddr_in peer;
    int peerLen = sizeof(peer);
    UDTSOCKET client = UDT::accept(server, (sockaddr*) &peer, &peerLen);
    alarm(0);
    if (client == UDT::INVALID_SOCK) return 1;

    char buffer[65536];
    ssize_t n;
    while ((n = read(0, buffer, sizeof(buffer))) > 0) {
        for (ssize_t sent = 0; sent < n;) {
            int s = UDT::send(client, buffer + sent, (int) (n - sent), 0);
            if (s == UDT::ERROR) {
                UDT::close(client);
                return 0;
            }
            sent += s;
        }
    }
    UDT::close(client);
    UDT::close(server);
    UDT::cleanup();
    return 0;
}
