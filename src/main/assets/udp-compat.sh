# Root helper of UDP compatibility (UdpCompatibility.kt), run with su -c. Lines in: OWNER <pid> <uid>,
# TARGET <netId> <iface> <ifindex>, CLEAR, STOP. Lines out: ACTIVE ..., CLEARED, ERROR ...
# While a target is set, UDP of every app but the owner is routed through the VPN interface's table.
PRIO=11990
owner=0
cur=""

clear_rules() {
  for f in -4 -6; do
    while ip $f rule del priority $PRIO 2>/dev/null; do :; done
  done
  cur=""
}

set_rules() {
  for f in -4 -6; do
    if [ "$owner" -gt 0 ]; then
      ip $f rule add priority $PRIO ipproto udp uidrange 0-$((owner - 1)) lookup "$1" || return 1
    fi
    ip $f rule add priority $PRIO ipproto udp uidrange $((owner + 1))-2147483646 lookup "$1" || return 1
  done
}

trap clear_rules EXIT
while read -r cmd a b c; do
  case "$cmd" in
    OWNER) owner="$b" ;;
    TARGET)
      if [ "$cur" != "$a $b $c" ]; then
        clear_rules
        if ! set_rules "$b"; then
          clear_rules
          echo "ERROR cannot route UDP through $b"
          continue
        fi
        cur="$a $b $c"
      fi
      echo "ACTIVE $a $b $c" ;;
    CLEAR) clear_rules; echo "CLEARED" ;;
    STOP) break ;;
  esac
done
clear_rules
