#!/usr/bin/env bash
# Makes the Kubernetes stand-in's test CA, its server certificate (127.0.0.1, localhost) and a client
# certificate (CN=admin, O=system:masters). Loopback-only test material; rerun only to replace it, then
# update k8s.server.cad/ccd/ckd in the domain config with: base64 -w0 ca.pem / client.pem / client-key.pem
set -euo pipefail
cd "$(dirname "$0")"
openssl req -x509 -newkey rsa:2048 -nodes -days 36500 -subj /CN=stand-in-ca -keyout ca-key.pem -out ca.pem
openssl req -newkey rsa:2048 -nodes -subj /CN=127.0.0.1 -keyout server-key.pem -out server.csr
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 36500 -out server.pem \
  -extfile <(printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth')
openssl req -newkey rsa:2048 -nodes -subj '/O=system:masters/CN=admin' -keyout client-key.pem -out client.csr
openssl x509 -req -in client.csr -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 36500 -out client.pem \
  -extfile <(printf 'extendedKeyUsage=clientAuth')
rm -f server.csr client.csr ca.srl
