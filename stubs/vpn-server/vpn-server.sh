#!/bin/sh
# Stand-in for the VPN servers: Debian's openvpn in server mode on 127.0.0.1, with a CA and a server
# certificate made by openssl. No tun device gets an address or a route (ifconfig-noexec,
# route-noexec on both sides), so no traffic goes anywhere but 127.0.0.1.
#   vpn-server.sh start <folder> <udp port> <management port>   writes client.ovpn there, waits until ready
#   vpn-server.sh stop <folder>
set -e
cmd=$1 dir=$2 port=$3 mport=$4
if [ "$cmd" = stop ]; then
    [ -f "$dir/server.pid" ] && kill "$(cat "$dir/server.pid")" 2>/dev/null || true
    exit 0
fi
mkdir -p "$dir" && cd "$dir"
rm -f server.log server.pid status.txt
ec="-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 30"
openssl req -x509 $ec -keyout ca.key -out ca.crt -subj "/CN=vpn-stub CA" 2>/dev/null
openssl req -x509 $ec -keyout server.key -out server.crt -subj "/CN=vpn-stub" -CA ca.crt -CAkey ca.key \
    -addext basicConstraints=CA:FALSE -addext keyUsage=digitalSignature,keyAgreement \
    -addext extendedKeyUsage=serverAuth 2>/dev/null
cat > verify.sh <<'V'
#!/bin/sh
# accepts a non-empty username and password (file: username, then password)
u=$(sed -n 1p "$1") p=$(sed -n 2p "$1")
[ -n "$u" ] && [ -n "$p" ]
V
chmod +x verify.sh
cat > server.conf <<S
local 127.0.0.1
port $port
proto udp
dev ovs$port
dev-type tun
topology subnet
server 10.8.0.0 255.255.255.0
ifconfig-noexec
route-noexec
disable-dco
dh none
ca $dir/ca.crt
cert $dir/server.crt
key $dir/server.key
verify-client-cert none
username-as-common-name
script-security 2
auth-user-pass-verify $dir/verify.sh via-file
keepalive 1 10
management 127.0.0.1 $mport
status $dir/status.txt 1
status-version 2
writepid $dir/server.pid
log $dir/server.log
S
{
    printf 'client\ndev tun\nproto udp\nremote 127.0.0.1 %s\nnobind\nauth-user-pass\n' "$port"
    printf 'remote-cert-tls server\nifconfig-noexec\nroute-noexec\ndisable-dco\nverb 3\n<ca>\n'
    cat ca.crt
    printf '</ca>\n'
} > client.ovpn
openvpn --config server.conf --daemon
for i in $(seq 100); do
    grep -q "Initialization Sequence Completed" server.log 2>/dev/null && exit 0
    grep -q "Exiting due to" server.log 2>/dev/null && break
    sleep 0.1
done
cat server.log >&2
exit 1
