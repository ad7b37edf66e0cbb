#!/usr/bin/env bash
# Starts, in the background, every host the servers talk to, all on 127.0.0.1, and waits until each answers:
#   Kubernetes API 6443 (TLS), Harbor 8083, GitLab 8084, CAS 8085, Aliyun SMS 8086, payments (Alipay, Ping++) 18090,
#   S3 9000, Elasticsearch 9200, AI gateway 8080 with its Loki 3100 (stand-ins in stubs/hosts), SMTP 2525 (Debian's
#   python3-aiosmtpd, mail kept as a Maildir), notebook renderer 3000 (stubs/hosts/notebook_renderer.py, Debian's
#   python3-nbconvert), node metrics 9100 (Debian's prometheus-node-exporter) and Prometheus 9090 (Debian's prometheus).
#   A host whose port already answers is left as it is; Debian packages are installed only where missing. The images
#   the seed names are then pushed to Harbor where it lacks them, as an installation has them. Logs, pid
#   files, mail and data go to $HOSTS_RUN_DIR (default /tmp/lannetra-hosts). "stubs/start-hosts.sh stop" stops the
#   processes this script started.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=${HOSTS_RUN_DIR:-/tmp/lannetra-hosts}
mkdir -p "$RUN"

if [ "${1:-}" = stop ]; then
  for f in "$RUN"/*.pid; do
    [ -e "$f" ] && kill "$(cat "$f")" 2>/dev/null || true
    rm -f "$f"
  done
  exit 0
fi

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# name port command...
start() {
  local name=$1 port=$2
  shift 2
  if answers "$port"; then
    echo "$name: already answering on $port"
    return
  fi
  nohup "$@" >"$RUN/$name.log" 2>&1 &
  echo $! >"$RUN/$name.pid"
  STARTED+=("$name:$port")
}

need_pkg() {
  if ! dpkg -s "$1" >/dev/null 2>&1; then
    [ -n "${APT_UPDATED:-}" ] || { apt-get update -qq; APT_UPDATED=1; }
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "$1" >/dev/null
  fi
}

STARTED=()
need_pkg prometheus
need_pkg python3-aiosmtpd
need_pkg prometheus-node-exporter
need_pkg python3-nbconvert

# The stand-ins: one Maven module, built when its classes are missing or older than its sources.
JAR_DIR=stubs/hosts/target
if [ ! -d $JAR_DIR/lib ] || [ -n "$(find stubs/hosts/src stubs/hosts/pom.xml -newer $JAR_DIR/classes -print -quit 2>/dev/null)" ]; then
  mvn -B -q -f stubs/hosts/pom.xml package >"$RUN/build.log" 2>&1 || { cat "$RUN/build.log"; exit 1; }
  touch $JAR_DIR/classes
fi
host() { start "$1" "$2" java -Xmx256m -cp "$JAR_DIR/classes:$JAR_DIR/lib/*" "com.lannetra.hosts.$3" "$2" "${@:4}"; }
host k8s 6443 K8sHost stubs/hosts/certs
host harbor 8083 HarborHost
host gitlab 8084 GitLabHost
host cas 8085 CasHost
host sms 8086 SmsHost
host billing 18090 BillingHost
host s3 9000 S3Host
host elasticsearch 9200 EsHost
host gateway 8080 GatewayHost 3100 stubs/hosts/certs
start smtp 2525 /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:2525 -c aiosmtpd.handlers.Mailbox "$RUN/mail"
start renderer 3000 /usr/bin/python3 stubs/hosts/notebook_renderer.py 3000
start node-exporter 9100 prometheus-node-exporter --web.listen-address=127.0.0.1:9100
start prometheus 9090 prometheus --config.file=stubs/hosts/prometheus.yml --storage.tsdb.path="$RUN/prometheus" \
  --web.listen-address=127.0.0.1:9090

for entry in "${STARTED[@]}"; do
  name=${entry%%:*} port=${entry##*:}
  for _ in $(seq 120); do
    answers "$port" && break
    kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null || { echo "$name failed to start:"; tail -20 "$RUN/$name.log"; exit 1; }
    sleep 1
  done
  # The Kubernetes stand-in opens its port before it has created its starting objects.
  [ "$name" != k8s ] || for _ in $(seq 60); do grep -q '^listening' "$RUN/k8s.log" && break; sleep 1; done
  answers "$port" || { echo "$name does not answer on $port"; tail -20 "$RUN/$name.log"; exit 1; }
  echo "$name: answering on $port"
done

# The images 003_server/.../db/seed.sql names: the frame images and the storage explorer and image adaptation job
# images (TASK_EXPLORER_IMAGE, ADAPT_JOB_IMAGE), in the public projects the servers make ("frame_system", "ai").
HARBOR=http://127.0.0.1:8083
for image in frame_system/tensorflow:2.15.0 frame_system/pytorch:2.1.0 ai/explorer:v1 ai/adapt:v1; do
  curl -s -o /dev/null -u admin:Harbor12345 -H 'Content-Type: application/json' "$HARBOR/api/v2.0/projects" \
    -d "{\"project_name\":\"${image%%/*}\",\"metadata\":{\"public\":\"true\"}}"
  curl -sf -o /dev/null -u admin:Harbor12345 "$HARBOR/api/v2.0/repositories/${image%:*}/tags/${image##*:}" \
    || curl -sf -o /dev/null -X POST "$HARBOR/admin/push?image=$image"
done
