#!/bin/sh
# Stands in for the building's network between the phone and the intercom unit: a network
# namespace "intercom" joined to this host by a veth pair, host side 10.200.0.1/24, unit side
# 10.200.0.2/24, so the phone (VideoDisplay) and the unit (stubs/devices/Intercom.java) can both
# hold UDP port 8800. Needs root. Usage: stubs/netns.sh up|down
set -e
NS=intercom
case "$1" in
up)
	ip netns list | grep -qw "$NS" || ip netns add "$NS"
	if ! ip link show ic0 >/dev/null 2>&1; then
		ip link add ic0 type veth peer name ic1
		ip link set ic1 netns "$NS"
	fi
	ip addr replace 10.200.0.1/24 dev ic0
	ip link set ic0 up
	ip netns exec "$NS" ip addr replace 10.200.0.2/24 dev ic1
	ip netns exec "$NS" ip link set ic1 up
	ip netns exec "$NS" ip link set lo up
	;;
down)
	ip link del ic0 2>/dev/null || true
	ip netns del "$NS" 2>/dev/null || true
	;;
*)
	echo "usage: $0 up|down" >&2
	exit 2
	;;
esac
