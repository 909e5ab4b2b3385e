create schema if not exists cdk_datamasking;

create table if not exists cdk_datamasking.policy (
  name            text        not null,
  compliance      text        not null,
  masking_rule    text        not null,
  kind            text        not null,
  impact          text        not null,
  fields          text[]      not null,
  organization_id integer     not null,
  created_by      text        not null,
  created_at      timestamptz not null,
  updated_at      timestamptz not null,
  scope           jsonb,
  primary key (name, organization_id)
);
