#!/bin/bash
# Stand-in for the RF gateway and its relay server: starts GatewayStandIn.java (UDP 8086, TCP 8099)
# in a network namespace of its own, joined by a veth pair to the namespace the app runs in
# (host side 10.86.0.1/24, stand-in side 10.86.0.2/24). Needs root. Safe to run again.
#
#   stubs/gateway/run.sh [start] [user:password ...]   start in the background (accounts optional)
#   stubs/gateway/run.sh stop                          end it
# Environment:
#   GW_NS    the stand-in's namespace (default rfgw)
#   HOST_NS  the namespace that gets 10.86.0.1 (default empty: this one); created if absent
#   GW_RUN   directory for pid and log (default /tmp/rf-gateway-$GW_NS)
#   JAVA     java command (default java)
set -euo pipefail

GW_NS=${GW_NS:-rfgw}
HOST_NS=${HOST_NS:-}
GW_RUN=${GW_RUN:-/tmp/rf-gateway-$GW_NS}
JAVA=${JAVA:-java}
HERE=$(cd "$(dirname "$0")" && pwd)
PID_FILE=$GW_RUN/pid
LOG=$GW_RUN/log
HOST_IF=vh-${GW_NS:0:12}
GW_IF=vg-${GW_NS:0:12}

host() { if [ -n "$HOST_NS" ]; then ip netns exec "$HOST_NS" "$@"; else "$@"; fi; }
gw() { ip netns exec "$GW_NS" "$@"; }
running() { [ -f "$PID_FILE" ] && grep -qs GatewayStandIn "/proc/$(cat "$PID_FILE")/cmdline"; }
listening() { [ -n "$(gw ss -Hlnu 'sport = :8086')" ] && [ -n "$(gw ss -Hlnt 'sport = :8099')" ]; }
has_ns() { ip netns list | awk '{print $1}' | grep -qx -- "$1"; }

if [ "${1:-}" = stop ]; then
    # Only the stand-in runs in its namespace, so everything there is ended.
    pids=$(has_ns "$GW_NS" && ip netns pids "$GW_NS" | xargs || true)
    if [ -n "$pids" ]; then
        kill $pids
        for _ in $(seq 50); do [ -n "$(ip netns pids "$GW_NS")" ] || break; sleep 0.1; done
        echo "gateway stand-in stopped (pid $pids)"
    else
        echo "gateway stand-in not running in $GW_NS"
    fi
    rm -f "$PID_FILE"
    exit 0
fi
[ "${1:-}" = start ] && shift

[ "$(id -u)" = 0 ] || { echo "run.sh: root is needed (network namespaces)" >&2; exit 1; }
mkdir -p "$GW_RUN"

# Namespaces and the veth pair, each only if absent.
has_ns "$GW_NS" || ip netns add "$GW_NS"
if [ -n "$HOST_NS" ]; then
    has_ns "$HOST_NS" || ip netns add "$HOST_NS"
    host ip link set lo up
fi
if ! gw ip link show "$GW_IF" >/dev/null 2>&1; then
    host ip link del "$HOST_IF" 2>/dev/null || true
    host ip link add "$HOST_IF" type veth peer name "$GW_IF" netns "$GW_NS"
fi
host ip addr replace 10.86.0.1/24 brd + dev "$HOST_IF"
host ip link set "$HOST_IF" up
gw ip link set lo up
gw ip addr replace 10.86.0.2/24 brd + dev "$GW_IF"
gw ip link set "$GW_IF" up

if running; then
    echo "gateway stand-in already running in $GW_NS (pid $(cat "$PID_FILE"), log $LOG); arguments not applied"
    exit 0
fi
if listening; then
    echo "ports 8086/8099 in $GW_NS are held by another process (pids: $(ip netns pids "$GW_NS" | xargs)); left as it is"
    exit 0
fi

cd "$HERE"
setsid ip netns exec "$GW_NS" "$JAVA" -Xmx64m GatewayStandIn.java "$@" >"$LOG" 2>&1 </dev/null &
echo $! >"$PID_FILE"
for _ in $(seq 1200); do
    if listening; then
        echo "gateway stand-in running in $GW_NS at 10.86.0.2 (UDP 8086, TCP 8099), host side 10.86.0.1 in ${HOST_NS:-the root namespace}; pid $(cat "$PID_FILE"), log $LOG"
        exit 0
    fi
    running || break
    sleep 0.1
done
echo "gateway stand-in did not start; log $LOG:" >&2
tail -n 20 "$LOG" >&2
running && kill "$(cat "$PID_FILE")"
rm -f "$PID_FILE"
exit 1
